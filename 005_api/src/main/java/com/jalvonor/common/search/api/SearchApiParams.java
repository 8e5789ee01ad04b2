/*
 * Holds the options of one search request as a mutable bean; Lombok's @Data generates its getters,
 * setters, equals, hashCode and toString.
 */
package com.jalvonor.common.search.api;

import com.jalvonor.common.search.engine.MatchingTitle;
import com.jalvonor.common.search.engine.facade.Condition;
import com.jalvonor.common.search.engine.facade.FuzzinessQueryMode;
import com.jalvonor.common.search.engine.zpredict.PredictParams;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class SearchApiParams {

    /**
     * Boxed Boolean and Integer fields stay null until set, so an unset option is distinct from
     * false or zero.
     */
    private Boolean openHighlight;
    private String highlightPreTag;
    private String highlightPostTag;

    private Boolean openHiddenContent;

    private String indexName;

    private Integer matcherFuzzyTermLetterLimit;
    private Integer matcherSentenceLetterLimit;

    private Map<String, Number> bizParams;

    /**
     * Only these three fields start with defaults; predictParams gets its own new instance for
     * each params object.
     */
    private FuzzinessQueryMode fuzzinessQueryMode = FuzzinessQueryMode.YES;

    private PredictParams predictParams = new PredictParams();

    private MatchingTitle.Verbosity matchingTitleVerbosity = MatchingTitle.Verbosity.Top;
    private List<String> matchingTitleExpectExts;

    private List<Condition> includeConditions;
    private List<Condition> excludeConditions;

}
