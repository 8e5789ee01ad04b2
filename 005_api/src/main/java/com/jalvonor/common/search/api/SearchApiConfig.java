/*
 * Holds the settings a search client needs: server address and credentials, index and field names,
 * a ranking expression, weight thresholds, matcher length limits and highlighting options. Most
 * fields start with a default, while host, username, password, document id field and time filter
 * field stay null and port stays 0 until set. Most values pass straight through plain getters and
 * setters. The highlight field list is copied when set, the instant field name falls back to the
 * main field, and clone gives a copy with its own list and map.
 */
package com.jalvonor.common.search.api;

import com.alibaba.fastjson.JSON;
import com.jalvonor.common.search.engine.SearchApiException;
import com.jalvonor.common.search.engine.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 描述 : 应用Config
 */
public class SearchApiConfig implements Cloneable {

    /**
     * 默认索引名称
     */
    public static final String DEFAULT_INDEX_NAME = "search_engine_index";

    private String host;

    private int port;

    private String username;

    private String password;

    /**
     * 索引名称
     */
    private String indexName = DEFAULT_INDEX_NAME;

    /**
     * 主索引字段
     */
    private String matchMainIndexFieldName = "mainTitle";

    /**
     * 实时搜索指定的主索引字段，未设置时取主索引字段
     */
    private String instantMainIndexFieldName;

    /**
     * 搜索文档标识字段名称
     */
    private String documentIdentifyFieldName;

    /**
     * 权重字段名称
     */
    private String weightFieldName = "weight";

    /**
     * 分类标记字段名称
     */
    private String classifyFieldName = "mark";

    /**
     * 搜索按照Score与权重进行综合排序的表达式
     */
    private String scoreExpress = "_score*doc['weight'].value";

    /**
     * 时间函数过滤字段名称
     */
    private String timeFilterFieldName;

    /**
     * 符合基本要求的搜索最低阀值要求
     */
    private float weightThreshold = 4f;

    /**
     * 明星搜索最低阀值线
     */
    private float celebsWeightThreashold = 8f;

    /**
     * 视频搜索最低阀值线
     */
    private float videoWeightThreshold = 18f;

    /**
     * 是否启动时间过滤权重
     */
    private boolean enableTimeFilter = false;

    /**
     * 是否启动调优后的排序
     */
    private boolean enableTunningRankerNewSort = true;

    /**
     * 是否隐藏结果集的内容字段
     */
    private boolean openHiddenContent = true;

    /**
     * 模糊匹配词的字母数限制
     */
    private int matcherFuzzyTermLetterLimit = 20;

    /**
     * 匹配语句的字母数限制
     */
    private int matcherSentenceLetterLimit = 512;

    /**
     * Business parameters keyed by name, with no default entries.
     */
    private Map<String, Number> bizParams = new HashMap<String, Number>();

    /**
     * 是否启动检索高亮属性功能
     */
    private boolean openHighlight = true;

    /**
     * 高亮字段的集合名称
     */
    private List<String> highlightFieldsName = new ArrayList<String>();

    /**
     * 高亮前置标签
     */
    private String highlightPreTag = "<em>";

    /**
     * 高亮后置标签
     */
    private String highlightPostTag = "</em>";

    /**
     * @return the bizParams
     */
    public Map<String, Number> getBizParams() {
        return bizParams;
    }

    /**
     * @param bizParams
     *            the bizParams to set
     */
    public void setBizParams(Map<String, Number> bizParams) {
        // Stores the caller's map reference itself and accepts null, so changes made through the
        // caller's map or through getBizParams show up in this config; clone is the only place a
        // separate map is made.
        this.bizParams = bizParams;
    }

    /**
     * @return the highlightPreTag
     */
    public String getHighlightPreTag() {
        return highlightPreTag;
    }

    /**
     * @param highlightPreTag
     *            the highlightPreTag to set
     */
    public void setHighlightPreTag(String highlightPreTag) {
        this.highlightPreTag = highlightPreTag;
    }

    /**
     * @return the highlightPostTag
     */
    public String getHighlightPostTag() {
        return highlightPostTag;
    }

    /**
     * @param highlightPostTag
     *            the highlightPostTag to set
     */
    public void setHighlightPostTag(String highlightPostTag) {
        this.highlightPostTag = highlightPostTag;
    }

    /**
     * @return the highlightFieldsName
     */
    public List<String> getHighlightFieldsName() {
        return highlightFieldsName;
    }

    /**
     * @param highlightFieldsName
     *            the highlightFieldsName to set
     */
    public void setHighlightFieldsName(List<String> highlightFieldsName) {
        // Null and empty input both end as a new empty list, so the field is never null after this
        // call. Non-empty input is copied into a fresh ArrayList, so later edits to the caller's
        // list do not reach this config, and a fixed-size input list becomes modifiable here.
        if (CollectionUtils.isEmpty(highlightFieldsName)) {
            this.highlightFieldsName = new ArrayList<String>();
        } else {
            this.highlightFieldsName = new ArrayList<String>();
            this.highlightFieldsName.addAll(highlightFieldsName);
        }
    }

    /**
     * @return the jsonHighLightFieldNames
     */
    public String getJsonHighLightFieldNames() {
        // Serializes the current list with fastjson: a list of title and keywords becomes
        // ["title","keywords"], and an empty list becomes [].
        return JSON.toJSONString(highlightFieldsName);
    }

    /**
     * @return the openHighlight
     */
    public boolean isOpenHighlight() {
        return openHighlight;
    }

    /**
     * @param openHighlight
     *            the openHighlight to set
     */
    public void setOpenHighlight(boolean openHighlight) {
        this.openHighlight = openHighlight;
    }

    /**
     * 
     * @return 搜索引擎服务器的Host地址
     */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * 
     * @return 搜索引擎服务器的端口号
     */
    public int getPort() {
        return port;
    }

    /**
     * Defaults to 0 here; the loader falls back to 9200 when no port is configured.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 
     * @return 搜索引擎服务器的访问用户
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * 
     * @return 搜索引擎服务器的访问密码
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 
     * @return 搜索索引名称
     */
    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * 
     * @return 主索引字段名称
     */
    public String getMatchMainIndexFieldName() {
        return matchMainIndexFieldName;
    }

    public void setMatchMainIndexFieldName(String matchMainIndexFieldName) {
        this.matchMainIndexFieldName = matchMainIndexFieldName;
    }

    /**
     * 
     * @return 实时搜索指定的主索引字段名称，未设置时返回主索引字段名称
     */
    public String getInstantMainIndexFieldName() {
        // StringUtils.isEmpty treats both null and "" as unset, so with nothing set and the main
        // field at its default this returns mainTitle. The fallback is worked out on each call, so
        // a later change to the main field is followed.
        if (StringUtils.isEmpty(instantMainIndexFieldName)) {
            return matchMainIndexFieldName;
        }
        return instantMainIndexFieldName;
    }

    public void setInstantMainIndexFieldName(String instantMainIndexFieldName) {
        this.instantMainIndexFieldName = instantMainIndexFieldName;
    }

    /**
     * 
     * @return 返回ES搜索打分Express表达式
     */
    public String getScoreExpress() {
        // The default multiplies the engine's relevance score by the document's weight value, so a
        // score of 2.5 with weight 4 ranks at 10. The expression spells out the weight field
        // literally, so changing weightFieldName alone does not change it.
        return scoreExpress;
    }

    public void setScoreExpress(String scoreExpress) {
        this.scoreExpress = scoreExpress;
    }

    /**
     * 
     * @return 返回时间段过滤字段名称
     */
    public String getTimeFilterFieldName() {
        return timeFilterFieldName;
    }

    public void setTimeFilterFieldName(String timeFilterFieldName) {
        this.timeFilterFieldName = timeFilterFieldName;
    }

    /**
     * 
     * @return 返回权重的应用最低阀值要求
     */
    public float getWeightThreshold() {
        return weightThreshold;
    }

    public void setWeightThreshold(float weightThreshold) {
        this.weightThreshold = weightThreshold;
    }

    /**
     * 
     * @return 是否启动时间过滤
     */
    public boolean isEnableTimeFilter() {
        return enableTimeFilter;
    }

    public void setEnableTimeFilter(boolean enableTimeFilter) {
        this.enableTimeFilter = enableTimeFilter;
    }

    public String getWeightFieldName() {
        return weightFieldName;
    }

    public void setWeightFieldName(String weightFieldName) {
        this.weightFieldName = weightFieldName;
    }

    public String getClassifyFieldName() {
        return classifyFieldName;
    }

    public void setClassifyFieldName(String classifyFieldName) {
        this.classifyFieldName = classifyFieldName;
    }

    public String getDocumentIdentifyFieldName() {
        return documentIdentifyFieldName;
    }

    public void setDocumentIdentifyFieldName(String documentIdentifyFieldName) {
        this.documentIdentifyFieldName = documentIdentifyFieldName;
    }

    public float getCelebsWeightThreashold() {
        return celebsWeightThreashold;
    }

    public void setCelebsWeightThreashold(float celebsWeightThreashold) {
        this.celebsWeightThreashold = celebsWeightThreashold;
    }

    public float getVideoWeightThreshold() {
        return videoWeightThreshold;
    }

    public void setVideoWeightThreshold(float videoWeightThreshold) {
        this.videoWeightThreshold = videoWeightThreshold;
    }

    /**
     * 
     * @return 复制当前Config对象
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field by value, which leaves the list and map references shared
        // with this object. The blocks below replace them so the copy can be edited without
        // touching the original; string fields need no copy because they are immutable.
        SearchApiConfig newClone = null;
        try {
            newClone = (SearchApiConfig) super.clone();
            // The null check on bizParams matters because setBizParams accepts null; the highlight
            // list cannot become null through its setter.
            if (this.getHighlightFieldsName() != null) {
                List<String> targetList = new ArrayList<String>();
                targetList.addAll(this.getHighlightFieldsName());
                newClone.setHighlightFieldsName(targetList);
            }

            if (this.getBizParams() != null) {
                newClone.setBizParams(new HashMap<String, Number>(this.getBizParams()));
            }

            return newClone;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SearchApiException(e);
        }
    }

    /**
     * @return the enableTunningRankerNewSort
     */
    public boolean isEnableTunningRankerNewSort() {
        return enableTunningRankerNewSort;
    }

    /**
     * @param enableTunningRankerNewSort
     *            the enableTunningRankerNewSort to set
     */
    public void setEnableTunningRankerNewSort(boolean enableTunningRankerNewSort) {
        this.enableTunningRankerNewSort = enableTunningRankerNewSort;
    }

    /**
     * @return the openHiddenContent
     */
    public boolean isOpenHiddenContent() {
        return openHiddenContent;
    }

    /**
     * @param openHiddenContent
     *            the openHiddenContent to set
     */
    public void setOpenHiddenContent(boolean openHiddenContent) {
        this.openHiddenContent = openHiddenContent;
    }

    /**
     * @return the matcherFuzzyTermLetterLimit
     */
    public int getMatcherFuzzyTermLetterLimit() {
        // Defaults to 20 letters. No range check is made, so zero or negative values are stored as
        // given.
        return matcherFuzzyTermLetterLimit;
    }

    /**
     * @param matcherFuzzyTermLetterLimit
     *            the matcherFuzzyTermLetterLimit to set
     */
    public void setMatcherFuzzyTermLetterLimit(int matcherFuzzyTermLetterLimit) {
        this.matcherFuzzyTermLetterLimit = matcherFuzzyTermLetterLimit;
    }

    /**
     * @return the matcherSentenceLetterLimit
     */
    public int getMatcherSentenceLetterLimit() {
        // Defaults to 512 letters and is likewise stored without any range check.
        return matcherSentenceLetterLimit;
    }

    /**
     * @param matcherSentenceLetterLimit
     *            the matcherSentenceLetterLimit to set
     */
    public void setMatcherSentenceLetterLimit(int matcherSentenceLetterLimit) {
        this.matcherSentenceLetterLimit = matcherSentenceLetterLimit;
    }
}
