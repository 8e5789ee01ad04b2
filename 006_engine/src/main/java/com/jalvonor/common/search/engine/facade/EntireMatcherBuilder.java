/*
 * Turns the matcher parameters, score expression and filters held by AbstractMatcherBuilder into
 * exactly one EntiretyMatcher, returned in a one-element list. build reads the optional matchType,
 * globalBoost and matcherName from matcherParams and falls back to a default for each missing one.
 * It attaches a FunctionScoreRanker only when a score expression is set, and binds every inherited
 * filter. matcherParams, context and filters come from the base class and must be filled before
 * build runs.
 */
package com.jalvonor.common.search.engine.facade;

import com.jalvonor.common.search.engine.filter.InlineFilter;
import com.jalvonor.common.search.engine.matcher.EntiretyMatcher;
import com.jalvonor.common.search.engine.ranker.FunctionScoreRanker;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 完整{@link com.jalvonor.common.search.engine.matcher.EntiretyMatcher} 构建器
 * 相应构建器构建的matcher配置参数如下：<br/>
 *
 * <table border="1px" cellspacing="0" style="border-collapse: collapse;" >
 * <tr><td>参数名</td><td>是否必填</td><td>默认值</td><td>参数说明</td></tr>
 * <tr><td>matchType</td><td>否</td><td>NORMAL_MATCH_WITH_TERM</td><td>匹配器匹配文档的匹配类型。可选的匹配
 * 类型请参考
 *  {@link com.jalvonor.common.search.engine.matcher.EntiretyMatcher.MatchType}
 * </td></tr>
 * <tr><td>globalBoost</td><td>否</td><td>5</td><td>全局加成参数，即匹配当前matcher的文档相对于匹配其他
 * matcher的文档，其最终得分加成倍数，此参数应当不小于1</td></tr>
 * <tr><td>matcherName</td><td>否</td><td>{@link com.jalvonor.common.search.engine.matcher.EntiretyMatcher#getMatchName()}</td>
 * <td>matcher名称</td></tr>
 * </table>
 * <br/>
 * <p>
 *  该{@link AbstractMatcherBuilder}只会构建一个matcher
 * </p>
 * */
public class EntireMatcherBuilder extends AbstractMatcherBuilder {


    @Override
    protected List<EntiretyMatcher> build() {

        // 根据参数获取相应匹配类型匹配器
        final Object objectMatchType = matcherParams.get("matchType");
        EntiretyMatcher.MatchType matchType = EntiretyMatcher.MatchType.NORMAL_MATCH_WITH_TERM;
        if(objectMatchType != null) {
            // The value is cast, not parsed, so it must already be a MatchType instance; a plain
            // string here throws ClassCastException.
            matchType = (EntiretyMatcher.MatchType) objectMatchType;
        }
        EntiretyMatcher entiretyMatcher = new EntiretyMatcher(context, matchType);



        // 构建并设置文档打分器
        if(!StringUtils.isEmpty(getScoreExpress())){
            // The ranker shares the matcher's context and takes its expression and parameters from
            // the base class getters.
            final FunctionScoreRanker functionScoreRanker = new FunctionScoreRanker(context);
            functionScoreRanker.expression(getScoreExpress());
            functionScoreRanker.params(getScoreExpressParams());
            entiretyMatcher.scoreRanker(functionScoreRanker);
        }

        // 设置全局加成
        final Object objGlobalBoost = matcherParams.get("globalBoost");
        float globalBoost = 5.f;
        // Parsing goes through toString, so a number or a numeric string both work; for example
        // Integer 3 becomes "3" and then 3.0f. Non-numeric text throws NumberFormatException.
        if(objGlobalBoost != null) { globalBoost = Float.parseFloat(objGlobalBoost.toString()); }
        entiretyMatcher.globalBoost(globalBoost);

        // 设置别名
        final Object objMatcherName = matcherParams.get("matcherName");
        // Without a configured name, the matcher's own getMatchName value is set back explicitly.
        String matchName = objMatcherName != null ? objMatcherName.toString() : entiretyMatcher.getMatchName();
        entiretyMatcher.name(matchName);

        // 绑定过滤器
        for(InlineFilter filter : filters){
            // Filters are bound in list order.
            entiretyMatcher.filter(filter);
        }

        final List<EntiretyMatcher> matchers = new ArrayList<EntiretyMatcher>();
        matchers.add(entiretyMatcher);
        return matchers;
    }
}
