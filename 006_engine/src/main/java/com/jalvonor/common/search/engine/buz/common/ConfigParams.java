/*
 * Holds the per-index settings a search needs: index name, main field, score expression, weight
 * threshold, time filter options and the REST client. Values are fixed at construction, since no
 * setters exist. Each constructor rejects an empty index name. Settings a constructor does not
 * take keep the field defaults below.
 */
package com.jalvonor.common.search.engine.buz.common;

import com.jalvonor.common.search.engine.util.StringUtils;

import org.elasticsearch.client.RestHighLevelClient;

/**
 * 索引查询通用必须参数
 */
public class ConfigParams {
    private String indexName;
    /**
     * Kept by the two constructors that take no main field name.
     */
    private String mainIndexFieldName="title";
    /**
     * Default used only by the two-argument constructor; the other constructors overwrite it with
     * their argument.
     */
    private float weightThreshold = 4f;
    private boolean enableTimeFilter = false;
    private String scoreExpress;
    private String timeFilterFieldName;
    private RestHighLevelClient restHighLevelClient;


    /**
     * Both names are checked with StringUtils.isEmpty and a RuntimeException is thrown before any
     * field is set. The client and the remaining strings are stored without checks, so null is
     * accepted for them.
     */
    public ConfigParams(String indexName, String mainIndexFieldName, String scoreExpress, float weightThreshold, String timeFilterFieldName, boolean enableTimeFilter, RestHighLevelClient restHighLevelClient) {
        if (StringUtils.isEmpty(indexName)) {
            throw new RuntimeException("IndeName must not empty");
        }
        if (StringUtils.isEmpty(mainIndexFieldName)) {
            throw new RuntimeException("mainIndexFieldName must not empty");
        }
        this.indexName = indexName;
        this.mainIndexFieldName = mainIndexFieldName;
        this.scoreExpress = scoreExpress;
        this.weightThreshold = weightThreshold;
        this.timeFilterFieldName = timeFilterFieldName;
        this.enableTimeFilter = enableTimeFilter;
        this.restHighLevelClient = restHighLevelClient;
    }

    /**
     * Only the index name and client are set. The main field stays "title", the threshold 4, the
     * time filter off, and scoreExpress and timeFilterFieldName null.
     */
    public ConfigParams(String indexName, RestHighLevelClient restHighLevelClient) {
        if (StringUtils.isEmpty(indexName)) {
            throw new RuntimeException("IndeName must not empty");
        }
        this.indexName = indexName;
        this.restHighLevelClient = restHighLevelClient;
    }

    /**
     * Same as the full constructor except that mainIndexFieldName keeps its default "title".
     */
    public ConfigParams(String indexName, String scoreExpress, float weightThreshold, String timeFilterFieldName, boolean enableTimeFilter, RestHighLevelClient restHighLevelClient) {
        if (StringUtils.isEmpty(indexName)) {
            throw new RuntimeException("IndeName must not empty");
        }
        this.indexName = indexName;
        this.scoreExpress = scoreExpress;
        this.weightThreshold = weightThreshold;
        this.timeFilterFieldName = timeFilterFieldName;
        this.enableTimeFilter = enableTimeFilter;
        this.restHighLevelClient = restHighLevelClient;
    }

    public RestHighLevelClient getRestHighLevelClient() {
        return restHighLevelClient;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getMainIndexFieldName() {
        return mainIndexFieldName;
    }

    public String getScoreExpress() {
        return scoreExpress;
    }

    public float getWeightThreshold() {
        return weightThreshold;
    }

    public String getTimeFilterFieldName() {
        return timeFilterFieldName;
    }

    public boolean isEnableTimeFilter() {
        return enableTimeFilter;
    }
}
