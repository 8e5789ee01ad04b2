/*
 * Pairs a numeric index with a date-time pattern written in Java date-format letters.
 */
package com.jalvonor.common.search.engine.filter;

public enum DateTimeFormat {
  DATE(1, "yyyy-MM-dd"),
  BASIC_DATE(2, "yyyyMMdd"),

  BASIC_DATE_TIME(3, "yyyyMMdd HHmmss.SSSZ"),
  BASIC_DATE_TIME_NO_MILLIS(4, "yyyyMMdd HHmmss"),

  DATE_TIME(10, "yyyy-MM-dd HH:mm:ss.SSSZ"),
  DATE_TIME_NO_MILLIS(11, "yyyy-MM-dd HH:mm:ss"),

  DATE_HOUR(12, "yyyy-MM-dd HH"),
  DATE_HOUR_MINUTS(13, "yyyy-MM-dd HH:mm"),
  DATE_HOUR_MINUTS_SECOND(14, "yyyy-MM-dd HH:mm:ss"),

  YEAR(15, "yyyy"),
  YEAR_MONTH(16, "yyyy-MM"),
  YEAR_MONTH_DAY(17, "yyyy-MM-dd");

  /**
   * Some patterns repeat: DATE shares one with YEAR_MONTH_DAY, and DATE_TIME_NO_MILLIS shares one
   * with DATE_HOUR_MINUTS_SECOND. A pattern therefore does not identify a single constant, and the
   * indexes jump from 4 to 10.
   */
  String value;
  int index;

  DateTimeFormat(int index, String value) {
    this.index = index;
    this.value = value;
  }
}
