/*
 * Builds a full-text match query on one field. The field is set either by the three-argument
 * constructor or by prepareByConfig after the no-argument constructor, and in both cases the
 * matcher name and field are registered with the request context.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.MatcherConfig;
import com.jalvonor.common.search.engine.facade.config.MatcherParams;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class GeneralTermMatcher extends AbstractMatcher {
    private EntiretyMatcher.MatchType matchType;

    public static final String DEFAULT_MATCH_NAME = "GeneralTermMatcher";

    /**
     * For config-driven use: the context must be set with setContext before prepareByConfig, which
     * reads it.
     */
    public GeneralTermMatcher() {
        super();
        this.matchName = DEFAULT_MATCH_NAME;
    }

    public GeneralTermMatcher(RequestContext context, String matchFieldName, String word) {
        super();
        this.matchName = DEFAULT_MATCH_NAME;
        this.matchFieldName = matchFieldName;
        this.q = SearchUtils.rebuildQ(word);
        this.context = context;
        // The fallback runs before init, so the context records the substituted field name.
        if (StringUtils.isEmpty(this.matchFieldName)) {
            this.matchFieldName = this.context.fuzzySubIndexFieldName;
        }

        init();
    }

    private void init() {
        this.context.saveMatcheNameandMatcheFieldNamePair(this.matchName, this.matchFieldName);
    }

    @Override
    public Matcher.MATCHER_TYPE getMatcherType() {
        return MATCHER_TYPE.GENERAL_TERM;
    }

    @Override
    public Matcher assembly() {
        return this;
    }

    @Override
    public QueryBuilder buildBase() {
        return QueryBuilders.matchQuery(this.matchFieldName, this.q);
    }

    /**
     * The field is set first, then the shared preparation runs, and registration comes last so the
     * pair saved in the context uses any id name the config applied to matchName. The match type
     * must name an EntiretyMatcher.MatchType constant, or valueOf throws before the field is set.
     */
    @Override
    public void prepareByConfig(MatcherConfig config) {
        this.matcherConfig = config;

        MatcherParams matcherParams = this.matcherConfig.getMatcherParams();

        this.matchType = EntiretyMatcher.MatchType.valueOf(
                matcherParams.getMatchType()
        );

        if (!StringUtils.isEmpty(matcherParams.getMatchFieldName())) {
            this.setMatchFieldName(matcherParams.getMatchFieldName());
        } else {
            this.setMatchFieldName(this.context.KEY_MAIN_INDEX_FIELD);
        }
        super.prepareByConfig(matcherConfig);

        init();
    }



    /**
     * Ignored once inited is true.
     */
    public void setMatchFieldName(String matchFieldName) {
        if (this.inited) {
            return;
        }

        this.matchFieldName = matchFieldName;
    }
}
