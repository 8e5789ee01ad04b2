/*
 * Search settings built on BaseConfig: scoring parameters, fields to leave out of results, a match
 * type, a year filter that is off by default, and inline, combined and closable combined filters.
 */
package com.jalvonor.common.search.engine.facade.config;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 检索的配置
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MatcherConfig extends BaseConfig  implements Serializable{
    private MatcherParams matcherParams;

    /**
     * 检索结果中要排除的字段
     */
    private List<String> exclude;

    private String matchType;

    private Boolean yearFlag = false; // 是否开启筛选年份

    private String yearFieldName = "publicationYear";// 筛选年份的字段名

    private List<InlineFilterConfig> filters;

    private CombinedFilterConfig combinedFilter;

    private ClosableCombinedFilterConfig closableCombinedFilter;

}
