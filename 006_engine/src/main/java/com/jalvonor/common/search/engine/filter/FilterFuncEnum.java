/*
 * Comparison operators for filter conditions; GeneralFilter looks them up with valueOf, so config
 * strings must use these exact constant names.
 */
package com.jalvonor.common.search.engine.filter;

public enum FilterFuncEnum {
  EQUAL(0, "等于"),

  LT(2, "小于"),
  GT(3, "大于"),
  GTE(4, "大于等于"),
  LTE(5, "小于等于"),
  RANGE(6, "大于等于下限，小于等于上限"),
  NOTEQUAL(7, "不等于"),
  ;

  private int v;
  private String desc;

  private FilterFuncEnum(int v, String desc) {
    this.v = v;
  }
}
