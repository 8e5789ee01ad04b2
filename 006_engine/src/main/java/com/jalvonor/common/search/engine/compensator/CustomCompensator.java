/*
 * Compensator that hands its whole run to a GeneralHandler together with the context given at
 * construction.
 */
package com.jalvonor.common.search.engine.compensator;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.filter.InlineFilter;
import com.jalvonor.common.search.engine.handler.GeneralHandler;
import com.jalvonor.common.search.engine.ranker.ScoreRanker;

/**
 * 交给自定义处理器执行的补偿器
 */
public class CustomCompensator extends AbstractCompensator {
    public final static String DEFAULT_COMPENSATE_NAME = "CustomCompensater";

    /**
     * Shadows the inherited context field. The base setContext fills the parent's field, while
     * execute uses only this one from the constructor.
     */
    private RequestContext context;
    private GeneralHandler handler;

    public CustomCompensator(RequestContext context, GeneralHandler handler) {
        this.compensateName = DEFAULT_COMPENSATE_NAME;
        this.context = context;
        this.handler = handler;

    }


    /**
     * Delegates to the handler with the constructor's context.
     */
    @Override
    public void execute() { handler.doExcute(context); }

    /**
     * Ignores the filter and returns this, so filters never reach the handler.
     */
    @Override
    public Compensator filter(InlineFilter filter) {
        return this;
    }

    /**
     * Overrides the base routing, so rankers are discarded and not added to either ranker list.
     */
    @Override
    public Compensator ranker(ScoreRanker ranker) {
        return this;
    }

}
