package com.jalvonor.common.search.engine.facade.config;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 组合过滤器配置
 * */
@Data
@EqualsAndHashCode(callSuper = true)
public class CombinedFilterConfig extends InlineFilterConfig {

    /**
     * 过滤器组合算子
     * */
    private String opFunc;

    /**
     * 内部过滤器集合
     * */
    private List<InlineFilterConfig> filters;
}
