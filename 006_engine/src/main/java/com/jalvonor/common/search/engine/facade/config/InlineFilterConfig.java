package com.jalvonor.common.search.engine.facade.config;

import com.jalvonor.common.search.engine.RequestContext;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 内联过滤器配置
 * */
@Data
@EqualsAndHashCode(callSuper = true)
public class InlineFilterConfig extends BaseConfig {

    /**
     * 过滤器参数（mainParams, appendParams）
     * */
    private Map<String, Object> params = new HashMap<>();

    /**
     * 过滤器算子
     * */
    private String opFunc;

    /**
     * 是否需要请求上下文
     * */
    private boolean needContext;

    /**
     * 请求上下文，构建时设置
     * */
    private transient RequestContext context;
}
