/*
 * Config bean whose Lombok-generated equals and hashCode also call BaseConfig's, so two instances
 * with equal computeExpress lists can still differ.
 */
package com.jalvonor.common.search.engine.facade.config;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

// 二次排序的配置
@Data
@EqualsAndHashCode(callSuper = true)
public class RankerComparatorConfig extends BaseConfig {
    private List<ComputeExpressConfig> computeExpress; // 计算表达式的配置列表
}
