/*
 * Lombok @Data generates accessors, equals, hashCode and toString for every field. fastjson maps
 * the source key index_update_time onto indexUpdateTime through @JSONField, and the other fields
 * bind by their own names.
 */
package com.jalvonor.common.search.api.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.jalvonor.common.search.engine.HighlightFieldInfo;
import com.jalvonor.common.search.engine.MatchingTitle;

import java.util.List;

import lombok.Data;

/**
 * 检索结果项：文档源数据（SearchSync写入的字段）加上 docId、score、命中的查询名、高亮与匹配标题
 */
@Data
public class IndexOutData {
    private String docId;
    private float score;
    /**
     * Names of the queries that matched this hit, such as GeneralFuzzyMatcher or
     * DefaultCompensator as the tests read them.
     */
    private List<String> matcherQueries;
    private List<HighlightFieldInfo> highlight;
    private List<MatchingTitle> matchingTitles;

    private List<String> title;
    private List<String> keywords;
    private List<String> mainTitle;
    private String mark;
    /**
     * Boxed, so a source without weight leaves it null rather than 0.
     */
    private Float weight;
    private String bType;
    private String data;
    @JSONField(name = "index_update_time")
    private String indexUpdateTime;

    // PeliplatReorderUGCAll 通过反射按 String 读取
    private String rankerType;
    private String newScore;
}
