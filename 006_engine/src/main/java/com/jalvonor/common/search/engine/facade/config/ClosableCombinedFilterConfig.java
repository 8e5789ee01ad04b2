package com.jalvonor.common.search.engine.facade.config;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 可按条件关闭的组合过滤器配置
 * */
@Data
@EqualsAndHashCode(callSuper = true)
public class ClosableCombinedFilterConfig extends CombinedFilterConfig {

    /**
     * 控制当前组合过滤器是否启用的条件参数名称
     * */
    private String conditionParamName;

}
