/*
 * Base for rankers that change how Elasticsearch scores documents by rewriting the query before it
 * is sent. A subclass's build wraps the given query, getType reports the ONLINE_SCORERANKER
 * ordinal, and the context and config fields are kept for subclasses to read.
 */
package com.jalvonor.common.search.engine.ranker;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.InLineScoreRankerConfig;

import org.elasticsearch.index.query.QueryBuilder;

public abstract class AbstractInlineScoreRanker implements ScoreRanker {
    protected RequestContext context;
    protected InLineScoreRankerConfig inLineRankerConfig;

    public void setContext(RequestContext context) {
        this.context = context;
    }

    public int getType() {
        return ScoreRanker.RANKER_TYPE.ONLINE_SCORERANKER.ordinal();
    }

    public abstract QueryBuilder build(QueryBuilder wrapQueryBuilder);

    protected boolean inited = false;

    public void prepareByConfig(InLineScoreRankerConfig inLineRankerConfig) {
    }
}
