/*
 * Holds the mutable settings for one search engine: index and field names, a score expression,
 * weight thresholds, highlighting, length and page limits, fuzzy mode, prediction parameters,
 * include and exclude conditions, and a free-form map of business settings. Lombok generates the
 * getters, setters, equals, hashCode and toString over every field. The copy constructor derives a
 * new config from a default one: it duplicates the lists and maps, shares predictParams, and
 * starts both condition lists empty. setOpenHiddenContent also writes its flag into bizSysConfig,
 * so getOrDefault sees it under a string key.
 */
package com.jalvonor.common.search.engine;

import com.jalvonor.common.search.engine.facade.Condition;
import com.jalvonor.common.search.engine.facade.FuzzinessQueryMode;
import com.jalvonor.common.search.engine.zpredict.PredictParams;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description
 * 引擎配置类，非完全配置
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class SearchEngineConfig {

    public static final String DEFAULT_INDEX_NAME = "search_engine_index";

    private String indexName = DEFAULT_INDEX_NAME;
    /**
     * 全量索引匹配主字段
     */
    private String matchMainIndexFieldName = "mainTitle";
    /**
     * 实值索引匹配主字段
     */
    private String instantMainIndexFieldName;
    /**
     * 文档对象唯一ID字段（也就是主键)
     */
    private String documentIdentifyFieldName;
    /**
     * 排序权重字段
     */
    private String weightFieldName = "weight";
    /**
     * 标签字段
     */
    private String classifyFieldName = "mark";
    /**
     * 评分表达式字段
     */
    private String scoreExpress = "_score*doc['weight'].value";
    /**
     * 时间过滤字段
     */
    private String timeFilterFieldName;

    private float weightThreshold = 4.0f;

    private float celebsWeightThreshold = 8.0f;

    private float videoWeightThreshold = 18.0f;
    /**
     * 是否开启时间过滤
     */
    private boolean enableTimeFilter = false;
    /**
     * 是否开启turning_ranker评分插件规则新排序
     */
    private boolean enableTurningRankerNewSort = true;
    /**
     * 是否开启高亮
     */
    private boolean openHighlight = true;
    /**
     * 高亮显示字段名称集合
     */
    private List<String> highlightFieldsName = new ArrayList<>();
    /**
     * 高亮显示前缀标签
     */
    private String highlightPreTag = "<em>";
    /**
     * 高亮显示后缀标签
     */
    private String highlightPostTag = "</em>";
    /**
     * 业务参数
     */
    private Map<String, Number> bizParams;
    /**
     * 是否开启隐藏内容显示doc
     */
    private boolean openHiddenContent = true;
    /**
     * 匹配器匹配fuzzy条件量词长度限制
     */
    private int matcherFuzzyTermLetterLimit = 20;
    /**
     * 匹配器的句子长度限制
     */
    private int matcherSentenceLetterLimit = 512;
    /**
     * 固定的分页大小
     */
    private int fixPageSize = 100;
    /**
     * fuzzy查询模式
     */
    private FuzzinessQueryMode fuzzinessQueryMode = FuzzinessQueryMode.YES;
    /**
     * 智能预测配置参数
     */
    private PredictParams predictParams = new PredictParams();

    /**
     * 匹配标题冗长的度数
     */
    private MatchingTitle.Verbosity matchingTitleVerbosity = MatchingTitle.Verbosity.Top;

    /**
     * 匹配标题期望扩展
     */
    private List<String> matchingTitleExpectExts;
    /**
     * 包含条件
     */
    private List<Condition> includeConditions;
    /**
     * 排除条件
     */
    private List<Condition> excludeConditions;
    /**
     * 业务自定义属性，如有需要通用化配置可在此配置
     */
    private Map<String, Object> bizSysConfig = new HashMap<>();

    /**
     * Leaves every field at its initializer; bizSysConfig starts as an empty map, so
     * setOpenHiddenContent and getOrDefault work at once, while bizParams and the condition lists
     * stay null.
     */
    public SearchEngineConfig() {

    }

    /**
     * 拷贝
     */
    public SearchEngineConfig(SearchEngineConfig defaultConfig) {
        // Strings, primitives and enums are assigned directly; since they are immutable or values,
        // the copy cannot change the source through them.
        this.indexName = defaultConfig.indexName;
        this.matchMainIndexFieldName = defaultConfig.matchMainIndexFieldName;
        this.instantMainIndexFieldName = defaultConfig.instantMainIndexFieldName;
        this.documentIdentifyFieldName = defaultConfig.documentIdentifyFieldName;
        this.weightFieldName = defaultConfig.weightFieldName;
        this.classifyFieldName = defaultConfig.classifyFieldName;
        this.scoreExpress = defaultConfig.scoreExpress;
        this.timeFilterFieldName = defaultConfig.timeFilterFieldName;
        this.weightThreshold = defaultConfig.weightThreshold;
        this.celebsWeightThreshold = defaultConfig.celebsWeightThreshold;
        this.videoWeightThreshold = defaultConfig.videoWeightThreshold;
        this.enableTimeFilter = defaultConfig.enableTimeFilter;
        this.enableTurningRankerNewSort = defaultConfig.enableTurningRankerNewSort;
        this.openHighlight = defaultConfig.openHighlight;
        this.highlightPreTag = defaultConfig.highlightPreTag;
        this.highlightPostTag = defaultConfig.highlightPostTag;
        this.openHiddenContent = defaultConfig.openHiddenContent;
        this.matcherFuzzyTermLetterLimit = defaultConfig.matcherFuzzyTermLetterLimit;
        this.matcherSentenceLetterLimit = defaultConfig.matcherSentenceLetterLimit;
        this.fixPageSize = defaultConfig.fixPageSize;
        this.fuzzinessQueryMode = defaultConfig.fuzzinessQueryMode;
        this.matchingTitleVerbosity = defaultConfig.matchingTitleVerbosity;
        // Only the reference is copied, so both configs share one PredictParams object and a
        // change made through either is seen by both.
        this.predictParams = defaultConfig.predictParams;

        // A null source list or map becomes an empty one, and a non-null one is duplicated, so
        // adding to the copy leaves the source untouched.
        this.highlightFieldsName = defaultConfig.getHighlightFieldsName() == null ? new ArrayList<>() : new ArrayList<>(defaultConfig.getHighlightFieldsName());
        this.bizParams = defaultConfig.getBizParams() == null ? new HashMap<>() : new HashMap<>(defaultConfig.getBizParams());

        // No null check here: a source whose bizSysConfig was set to null makes this constructor
        // throw NullPointerException.
        this.bizSysConfig = new HashMap<>(defaultConfig.getBizSysConfig());
        // Unlike the highlight list, null stays null here, so code reading matchingTitleExpectExts
        // from a copy must still handle null.
        this.matchingTitleExpectExts = defaultConfig.getMatchingTitleExpectExts() == null ? null : new ArrayList<>(defaultConfig.getMatchingTitleExpectExts());
        // Conditions are never carried over; each copy starts with empty include and exclude
        // lists, whatever the source held.
        this.includeConditions = new ArrayList<>();
        this.excludeConditions = new ArrayList<>();
    }


    /**
     * Replaces the Lombok setter. It also stores the flag as a Boolean in bizSysConfig, so
     * getOrDefault("openHiddenContent", x) returns it; replacing the map later with
     * setBizSysConfig drops that entry.
     */
    public void setOpenHiddenContent(boolean openHiddenContent) {
        this.openHiddenContent = openHiddenContent;
        this.bizSysConfig.put("openHiddenContent", openHiddenContent);
    }

    /**
     * 获取业务自定义参数
     *
     * @param key  key
     * @param defVal 默认值
     * @return Object
     */
    public Object getOrDefault(String key, Object defVal) {
        // Follows HashMap.getOrDefault: defVal is returned only when the key is absent, so a key
        // stored with a null value returns null, not defVal.
        return bizSysConfig.getOrDefault(key, defVal);
    }


}
