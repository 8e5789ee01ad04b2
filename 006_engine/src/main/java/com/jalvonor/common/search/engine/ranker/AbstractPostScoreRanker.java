/*
 * Base for rankers that reorder hits after the search response has come back. A caller sets the
 * request context, and the system config if needed, may call prepareByConfig to load settings,
 * then calls execute. In the shown subclass, execute reorders the response held by the context,
 * and sortFieldNames names the source fields it compares. getType reports the POST_SCORERANKER
 * ordinal.
 */
package com.jalvonor.common.search.engine.ranker;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.SearchEngineConfig;
import com.jalvonor.common.search.engine.facade.config.PostRankerConfig;

import java.util.List;

public abstract class AbstractPostScoreRanker implements ScoreRanker {
    protected RequestContext context;
    protected PostRankerConfig postRankerConfig; //postRanker业务包装类（配置类）
    protected SearchEngineConfig bizSysConfig; //系统配置类

    public AbstractPostScoreRanker() {
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }

    public int getType() {
        return RANKER_TYPE.POST_SCORERANKER.ordinal();
    }

    public abstract void execute();

    public abstract List<String> sortFieldNames();

    protected boolean inited = false;

    /**
     * 根据PostRankerConfig对象为excute做计算的准备工作
     *
     * @param postRankerConfig postRanker配置对象
     */
    public void prepareByConfig(PostRankerConfig postRankerConfig) {
    }

    public SearchEngineConfig getBizSysConfig() {
        return bizSysConfig;
    }

    public void setBizSysConfig(SearchEngineConfig bizSysConfig) {
        this.bizSysConfig = bizSysConfig;
    }
}
