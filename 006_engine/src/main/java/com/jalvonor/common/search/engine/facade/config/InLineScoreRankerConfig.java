/*
 * Configuration for an inline score ranker: BaseConfig's fields plus a parameter map that starts
 * as an empty HashMap.
 */
package com.jalvonor.common.search.engine.facade.config;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 内联评分排序器配置
 * */
@Data
@EqualsAndHashCode(callSuper = true)
public class InLineScoreRankerConfig extends BaseConfig {
    private Map<String, Object> params = new HashMap<>();
}
