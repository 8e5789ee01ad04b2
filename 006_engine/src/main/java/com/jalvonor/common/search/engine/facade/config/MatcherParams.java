/*
 * Scoring and matching parameters held by both the search and the compensation configs: a weighted
 * score formula with named parameters, boosts, extra fields, match settings and an analyzer.
 */
package com.jalvonor.common.search.engine.facade.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * scoreExpressParams and multiFieldName start as empty mutable collections, and scoreExpressRate
 * starts at 1.0. The primitive boosts default to 0, and enhanceField and extParams stay null until
 * set.
 */
@Data
public class MatcherParams implements Serializable {
    /**
     * 得分公式
     */
    private String scoreExpress;
    /**
     * 得分公式参数
     */
    private Map<String, String> scoreExpressParams = new HashMap<>();
    /**
     * 得分公式占比，默认1.0
     */
    private float scoreExpressRate=1f;
    /**
     * 全局Boost
     */
    private float globalBoost;
    /**
     * Boost
     */
    private float boost;
    /**
     * 扩展字段
     */
    private List<Map<String,Object>> enhanceField;
    /**
     * 匹配方式
     */
    private String matchType;
    /**
     * 附加参数
     */
    private Map<String,Object> extParams;

    /**
     * 参与匹配得字段名
     */
    private String matchFieldName;

    /**
     * 使用得分析器名称
     */
    private String analyzerName;
    /**
     * 多字段匹配点名称
     */
    private List<Map<String,String>> multiFieldName=new ArrayList<>();
    /**
     * 自定义全文检索字段名
     */
    private String normalFullTextFieldName="";
}
