/*
 * Matches one field against a word, as a full-text match query or, with CMD.PREFIX, as a prefix
 * query; the constructor registers the matcher name and field with the request context.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.util.SearchUtils;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class GeneralQueryMatcher extends AbstractMatcher {

    public static enum CMD {
        MATCH(0),
        PREFIX(1);
        private int index;
        CMD(int index) {
            this.index = index;
        }
    }

    private CMD queryCMD = CMD.MATCH;

    public static final String DEFAULT_MATCH_NAME = "GeneralQueryMatcher";

    public GeneralQueryMatcher(RequestContext context, String matchFieldName, String word) {
        super();
        this.matchName = DEFAULT_MATCH_NAME;
        this.matchFieldName = matchFieldName;
        this.q = SearchUtils.rebuildQ(word);
        this.context = context;
        init();
    }

    public GeneralQueryMatcher(RequestContext context, String matchFieldName, String word, CMD cmd) {
        super();
        this.matchName = DEFAULT_MATCH_NAME;
        this.matchFieldName = matchFieldName;
        this.q = SearchUtils.rebuildQ(word);
        this.context = context;
        this.queryCMD = cmd;
        init();
    }

    private void init() {
        this.context.saveMatcheNameandMatcheFieldNamePair(this.matchName, matchFieldName);
    }

    @Override
    public Matcher.MATCHER_TYPE getMatcherType() {
        return MATCHER_TYPE.GENERAL_TERM;
    }

    @Override
    public Matcher assembly() {
        return this;
    }

    /**
     * The ordinal check is equivalent to comparing with CMD.PREFIX. Prefix queries are not
     * analyzed, so the text is lowercased: "ABC" looks for terms starting with "abc". Match
     * queries keep q as it is and let the analyzer handle case.
     */
    @Override
    public QueryBuilder buildBase() {
        if (queryCMD.ordinal() == CMD.PREFIX.ordinal()) {
            return QueryBuilders
                    .prefixQuery(this.matchFieldName, this.q.toLowerCase());
        }
        return QueryBuilders.matchQuery(this.matchFieldName, this.q);
    }
}
