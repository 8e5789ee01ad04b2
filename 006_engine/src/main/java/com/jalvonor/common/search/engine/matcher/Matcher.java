/*
 * Common contract of every matcher: a base query, variants that add filters, excludes and a
 * ranker, and fluent setters that configure them before building. queryTermType classifies the
 * query text by its word count.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.filter.InlineFilter;
import com.jalvonor.common.search.engine.ranker.AbstractInlineScoreRanker;

import org.elasticsearch.index.query.QueryBuilder;

public interface Matcher {
    static enum MATCHER_TYPE {
        ENTIRETY(1),
        MISSING_WORD(2),
        PARTIAL_WORD(3),
        MININUM_STR(4),
        GENERAL_FUZZY(5),
        GENERAL_TERM(6),
        NEST_QUERY(7);
        private int index = 0;
        MATCHER_TYPE(int index) {
            this.index = index;
        }
    }

    enum QUERY_TERM_TYPE {
        NONE(0),
        ONE_WORD(1),
        TWO_WORD(2),
        MORE_WORD(3),
        EXTRA_THREE_WORD(4);
        private int index = 0;
        QUERY_TERM_TYPE(int index) {
            this.index = index;
        }
    }

    /**
     * Splits the trimmed q on runs of whitespace or Unicode space separators. For example, "red
     * shoe" gives TWO_WORD, and three or more words give MORE_WORD. EXTRA_THREE_WORD is never
     * returned here.
     */
    default QUERY_TERM_TYPE queryTermType() {
        String q = this.getQ().trim();
        if (q.isEmpty()) {
            return QUERY_TERM_TYPE.NONE;
        }
        String[] newQs = q.split("([\\s\\p{Zs}])+");
        if (newQs.length == 1) {
            return QUERY_TERM_TYPE.ONE_WORD;
        }

        if (newQs.length == 2) {
            return QUERY_TERM_TYPE.TWO_WORD;
        }

        if (newQs.length >= 3) {
            return QUERY_TERM_TYPE.MORE_WORD;
        }

        // Reached when splitting yields nothing, e.g. a q made only of non-breaking spaces, which
        // trim() keeps but the pattern consumes entirely.
        return QUERY_TERM_TYPE.NONE;
    }

    /**
     * AbstractMatcher.buildWith acts only on the three WITH_ modes.
     */
    static enum BUILD_MODE {
        BASE(1),
        ALL(2),
        WITH_EXCLUDE(3),
        WITH_FILTER(4),
        WITH_RANKER(5);

        private int index = 0;

        BUILD_MODE(int index) {
            this.index = index;
        }
    }

    MATCHER_TYPE getMatcherType();

    String getQ();

    String getMatchFieldName();

    String getMatchName();

    Matcher assembly();

    QueryBuilder buildAll();

    QueryBuilder buildBase();

    QueryBuilder buildBaseWidthFilter();

    QueryBuilder buildWith(BUILD_MODE[] buildModes);

    Matcher name(String matchName);

    Matcher exclude(Matcher matcher);

    Matcher filter(InlineFilter filter);

    Matcher scoreRanker(AbstractInlineScoreRanker ranker);

    Matcher boost(float boost);

    Matcher globalBoost(float boost);
}
