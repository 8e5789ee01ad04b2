/*
 * Builds an Elasticsearch query for one matcher. The subclass's buildBase() result is wrapped in a
 * bool query, and optional parts are added around it: must_not clauses from excluded matchers,
 * filter clauses from inline filters, and a score ranker that wraps the whole bool query.
 * buildAll() asks for all three, then sets the query name and global boost on the outermost query.
 * prepareByConfig() fills the filter list and ranker from a MatcherConfig, creating filters by
 * class name, and reads the request context, so the context must be set before it runs. Subclasses
 * can also record which fields a sentence matched and later copy them into the context.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.ClosableCombinedFilterConfig;
import com.jalvonor.common.search.engine.facade.config.CombinedFilterConfig;
import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;
import com.jalvonor.common.search.engine.facade.config.MatcherConfig;
import com.jalvonor.common.search.engine.facade.config.MatcherParams;
import com.jalvonor.common.search.engine.filter.CompositeFilter;
import com.jalvonor.common.search.engine.filter.InlineFilter;
import com.jalvonor.common.search.engine.ranker.AbstractInlineScoreRanker;
import com.jalvonor.common.search.engine.ranker.FunctionScoreRanker;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public abstract class AbstractMatcher implements Matcher {

    public static final float DEFAULT_GLOBAL_BOOST = 1.0f;

    public static final float DEFAULT_BOOST = 1.0f;

    /**
     * Default letter limits (20, 30 and 512), not read in this class; the setters at the end of
     * the class replace them.
     */
    protected int MATCHER_FUZZY_TERM_LETTER_LIMIT = 20;

    protected int MATCHER_WORD_TERM_LETTER_LIMIT = 30;

    protected int MATCHER_SENTENCE_LETTER_LIMIT = 512;

    /**
     * Shared request state. Subclass constructors assign it directly, and setContext assigns it
     * only while it is still null. prepareByConfig passes it to the ranker and to filters, and
     * reads its biz config.
     */
    protected RequestContext context;

    /**
     * 需要排除的matcher
     */
    protected Set<Matcher> excludeMatchList = new HashSet<>();

    /**
     * 实体过滤器
     */
    protected Set<InlineFilter> filterList = new HashSet<>();

    /**
     * 分数排序
     */
    protected AbstractInlineScoreRanker scoreRanker = null;

    /**
     * Used as the Elasticsearch query name in buildAll; prepareByConfig replaces it with the
     * config's id name when that is not empty.
     */
    protected String matchName = "";

    protected String q;

    protected String analyzerName = "";

    protected String matchFieldName = "";

    /**
     * Set by boost(); buildAll applies globalBoost, not this value, to the query it returns.
     */
    protected float boost = DEFAULT_BOOST;

    protected float globalBoost = DEFAULT_GLOBAL_BOOST;

    /**
     * While true, setContext and GeneralTermMatcher.setMatchFieldName return without changing
     * anything.
     */
    protected boolean inited = false;

    protected MatcherConfig matcherConfig = new MatcherConfig();

    /**
     * 关键词在匹配字段中命中的名称
     */
    protected List<DefaultKeyValue> querySentenceMatchedFieldNamePairsList = new ArrayList<>();

    @Override
    public String getMatchFieldName() {
        return matchFieldName;
    }

    @Override
    public Matcher name(String matchName) {
        this.matchName = matchName;
        return this;
    }

    @Override
    public String getMatchName() {
        return matchName;
    }


    /**
     * Excluded matchers are kept in a HashSet, so adding the same matcher instance twice yields
     * one must_not clause.
     */
    @Override
    public Matcher exclude(Matcher matcher) {
        excludeMatchList.add(matcher);
        return this;
    }


    /**
     * Filters live in a HashSet, so their order in the built query need not follow the order in
     * which they were added.
     */
    @Override
    public Matcher filter(InlineFilter filter) {
        filterList.add(filter);
        return this;
    }

    /**
     * Only one ranker is kept; a later call, or a non-empty score expression in prepareByConfig,
     * replaces the earlier one.
     */
    @Override
    public Matcher scoreRanker(AbstractInlineScoreRanker ranker) {
        this.scoreRanker = ranker;
        return this;
    }

    /**
     * Returns null when buildBase yields null, so callers must check. Otherwise the name and
     * global boost go on the outermost query, which is the ranker's wrapper when a ranker is set.
     */
    @Override
    public QueryBuilder buildAll() {
        QueryBuilder query = buildWith(
                BUILD_MODE.WITH_EXCLUDE,
                BUILD_MODE.WITH_FILTER,
                BUILD_MODE.WITH_RANKER
        );
        if (query == null) {
            return null;
        }

        query
                .queryName(this.matchName)
                .boost(this.globalBoost);
        return query;
    }

    /**
     * Base query plus inline filters, with no excludes or ranker; this is what another matcher's
     * buildWith puts under must_not when it excludes this one.
     */
    @Override
    public QueryBuilder buildBaseWidthFilter() {
        QueryBuilder baseQuery = buildBase();
        if (baseQuery == null) {
            return null;
        }
        BoolQueryBuilder matcherQueryBuilder = null;

        // A bool base receives the filters directly, so the object buildBase returned is itself
        // changed; any other base becomes the single must clause of a new bool query.
        if (baseQuery instanceof BoolQueryBuilder) {
            matcherQueryBuilder = (BoolQueryBuilder)baseQuery;
            for(InlineFilter filter : filterList) {
                matcherQueryBuilder.filter(filter.build());
            }
        } else {
            matcherQueryBuilder = QueryBuilders.boolQuery();
            matcherQueryBuilder.must(baseQuery);

            for (InlineFilter filter : filterList) {
                matcherQueryBuilder.filter(filter.build());
            }
        }

        return matcherQueryBuilder;
    }

    /**
     * Modes are applied in the order given, and a repeated mode is applied again, so passing
     * WITH_FILTER twice adds each filter twice. BASE and ALL are ignored here, so buildWith(BASE)
     * gives the base query wrapped in a bool must.
     */
    @Override
    public QueryBuilder buildWith(BUILD_MODE... buildModes) {
        QueryBuilder baseQuery = buildBase();

        if (baseQuery == null) {
            return null;
        }
        BoolQueryBuilder matcherQueryBuilder = QueryBuilders.boolQuery();
        matcherQueryBuilder.must(baseQuery);

        boolean hasRankerBuild = false;
        for(BUILD_MODE mode : buildModes) {
            if (mode.equals(BUILD_MODE.WITH_EXCLUDE)) {
                for(Matcher matcher : this.excludeMatchList) {
                    // Excluded matchers contribute their base plus filters; one whose base is null
                    // adds nothing.
                    QueryBuilder tempBaseQuery = matcher.buildBaseWidthFilter();
                    if (tempBaseQuery != null) {
                        matcherQueryBuilder.mustNot(tempBaseQuery);
                    }
                }
            } else if (mode.equals(BUILD_MODE.WITH_FILTER)) {
                for(InlineFilter filter : this.filterList) {
                    matcherQueryBuilder.filter(filter.build());
                }
            } else if (mode.equals(BUILD_MODE.WITH_RANKER)) {
                if (scoreRanker != null) {
                    hasRankerBuild = true;
                }
            }
        }

        // The ranker wraps the finished bool query only if WITH_RANKER was among the modes; when
        // no ranker is set, that mode has no effect.
        if (hasRankerBuild && scoreRanker != null) {
            return scoreRanker.build(matcherQueryBuilder);
        } else {
            return matcherQueryBuilder;
        }
    }

    @Override
    public String getQ() {
        return this.q;
    }

    @Override
    public AbstractMatcher boost(float boost) {
        this.boost = boost;
        return this;
    }
    @Override
    public AbstractMatcher globalBoost(float boost) {
        this.globalBoost = boost;
        return this;
    }

    /**
     * Steps run in a fixed order. The config is stored first so getExtParamsValue sees it. Then
     * the id name, ranker, plain filters, combined filter and closable combined filter are applied
     * in turn, adding to whatever fluent calls set earlier. New filter instances are created on
     * every call.
     */
    public void prepareByConfig(MatcherConfig matcherConfig) {
        this.matcherConfig = matcherConfig;
        if (!StringUtils.isEmpty(matcherConfig.getIdName())) {
            this.matchName = matcherConfig.getIdName();
        }

        // getMatcherParams() is used without a null check, so a config must carry params.
        MatcherParams matcherParams = matcherConfig.getMatcherParams();


        // A non-empty score expression replaces any ranker set earlier through scoreRanker(), and
        // the new ranker receives the current context.
        if (!StringUtils.isEmpty(matcherParams.getScoreExpress())) {
            FunctionScoreRanker scoreRanker = new FunctionScoreRanker(context);
            scoreRanker.expression(matcherParams.getScoreExpress());
            this.scoreRanker = scoreRanker;
        }


        if (!CollectionUtils.isEmpty(matcherConfig.getFilters())) {
            for (InlineFilterConfig inlineFilterConfig : matcherConfig.getFilters()) {
                try {
                    // Filter classes are created by full class name and need an accessible
                    // no-argument constructor. A missing class or failed construction aborts
                    // preparation with a RuntimeException, and filters added before the failure
                    // stay in the list.
                    Class clz = Class.forName(inlineFilterConfig.getFullClassName());

                    InlineFilter inlineFilter = (InlineFilter) clz.newInstance();
                    inlineFilter.prepareByConfig(inlineFilterConfig);

                    this.filterList.add(inlineFilter);

                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        if (matcherConfig.getCombinedFilter() != null) {
            CombinedFilterConfig combinedFilterConfig = matcherConfig.getCombinedFilter();
            List<InlineFilter> combinedInlineFilterList = new ArrayList<>();

            if (!CollectionUtils.isEmpty(combinedFilterConfig.getFilters())) {
                for (InlineFilterConfig inlineFilterConfig : combinedFilterConfig.getFilters()) {
                    try {
                        Class clz = Class.forName(inlineFilterConfig.getFullClassName());

                        InlineFilter inlineFilter = (InlineFilter) clz.newInstance();

                        // Filters in the combined group get the request context on their config
                        // when they ask for it, before their own prepareByConfig runs; the plain
                        // filter list above does not do this.
                        if (inlineFilterConfig.isNeedContext()) {
                            inlineFilterConfig.setContext(context);
                        }
                        inlineFilter.prepareByConfig(inlineFilterConfig);

                        combinedInlineFilterList.add(inlineFilter);

                    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            // One filter is added on its own, and two or more are joined by a CompositeFilter. The
            // op name must match a CompositeFilter.Func constant exactly, or valueOf throws. An
            // empty group adds nothing.
            if (combinedInlineFilterList.size() == 1) {
                this.filterList.add(combinedInlineFilterList.get(0));
            } else if (combinedInlineFilterList.size() > 1) {
                CompositeFilter compositeFilter = new CompositeFilter(
                        CompositeFilter.Func.valueOf(combinedFilterConfig.getOpFunc()),
                        combinedInlineFilterList
                );
                this.filterList.add(compositeFilter);
            }
        }

        if (matcherConfig.getClosableCombinedFilter() != null) {
            ClosableCombinedFilterConfig combinedFilterConfig = matcherConfig.getClosableCombinedFilter();
            if (!StringUtils.isEmpty(combinedFilterConfig.getConditionParamName())) {
                // The closable group is used only when the named biz-config entry reads as "true"
                // in any letter case; a missing entry defaults to "false". An empty condition name
                // skips the group, and the context must be non-null here.
                if (Boolean.valueOf(
                        context.getBizSysConfig().getOrDefault(combinedFilterConfig.getConditionParamName(), "false").toString()
                )) {
                    List<InlineFilter> combinedInlineFilterList = new ArrayList<>();

                    if (!CollectionUtils.isEmpty(combinedFilterConfig.getFilters())) {
                        for (InlineFilterConfig inlineFilterConfig : combinedFilterConfig.getFilters()) {
                            try {
                                Class<?> clz = Class.forName(inlineFilterConfig.getFullClassName());

                                InlineFilter inlineFilter = (InlineFilter) clz.newInstance();

                                if (inlineFilterConfig.isNeedContext()) {
                                    inlineFilterConfig.setContext(context);
                                }
                                inlineFilter.prepareByConfig(inlineFilterConfig);

                                combinedInlineFilterList.add(inlineFilter);

                            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }

                    if (combinedInlineFilterList.size() == 1) {
                        this.filterList.add(combinedInlineFilterList.get(0));
                    } else if (combinedInlineFilterList.size() > 1) {
                        CompositeFilter compositeFilter = new CompositeFilter(
                                CompositeFilter.Func.valueOf(combinedFilterConfig.getOpFunc()),
                                combinedInlineFilterList
                        );
                        this.filterList.add(compositeFilter);
                    }
                }
            }
        }

    }

    public MatcherConfig getMatcherConfig() {
        return matcherConfig;
    }



    /**
     * Takes effect only while context is still null, so it does nothing after a constructor has
     * assigned context. When it does run, q is replaced by the context's query, trimmed, which
     * must be non-null.
     */
    public void setContext(RequestContext context) {
        //如果初始化过则不在初始化
        if (inited) {
            return;
        }

        if (this.context == null) {
            this.context = context;
            this.q = context.getQ().trim();
        }
    }

    /**
     * Looks up an extra param in the stored config. A missing or empty value returns the first
     * default, or null when no default is given. Example: with no "limit" entry,
     * getExtParamsValue("limit", "10") returns "10".
     */
    protected String getExtParamsValue(String paramName, String... defVal) {
        Object paramValue = this.matcherConfig.getMatcherParams().getExtParams().get(paramName);
        if (paramValue == null || StringUtils.isEmpty(paramValue.toString())) {
            return defVal.length > 0 ? defVal[0] : null;
        }

        return paramValue.toString();
    }

    /**
     * Merges the recorded pairs by name before writing them to the context. For example, pairs
     * ("title", {a}) and ("title", {b}) become one entry "title" -> {a, b}, and each merged name
     * is written once per call.
     */
    protected void saveQuerySentenceMatchedFieldNameMapToContext() {
        Map<String, Set<String>> querySentenceMatchedFieldNameMap = new HashMap<>();
        for (DefaultKeyValue matchedFieldKv : this.querySentenceMatchedFieldNamePairsList) {
            String matchedName = matchedFieldKv.getKey().toString();
            Set<String> matchedFieldNameList = (Set<String>)matchedFieldKv.getValue();
            Set<String> savedMatchedFieldName = querySentenceMatchedFieldNameMap.get(matchedName);
            // The first set seen for a name is put into the map itself, so this merge also grows
            // that set inside its pair in the list.
            if (savedMatchedFieldName != null) {
                // 添加set里面已经去重，直接添加就可以了
                savedMatchedFieldName.addAll(matchedFieldNameList);
            } else {
                querySentenceMatchedFieldNameMap.put(matchedName, matchedFieldNameList);
            }
        }
        for (Map.Entry<String, Set<String>> querySentenceMatchedFieldNameEntry : querySentenceMatchedFieldNameMap.entrySet()) {
            context.putQuerySentenceMatchedFieldNamesMap(querySentenceMatchedFieldNameEntry.getKey(), querySentenceMatchedFieldNameEntry.getValue());
        }
    }

    /**
     * Field names are copied into a new HashSet, so duplicates collapse. The pair stays in the
     * list until saveQuerySentenceMatchedFieldNameMapToContext merges it.
     */
    protected void saveSentenceMatchFieldName(String sentenceMatchName, List<String> fieldNames) {
        DefaultKeyValue defaultKeyValue = new DefaultKeyValue(sentenceMatchName, new HashSet<>(fieldNames));
        querySentenceMatchedFieldNamePairsList.add(defaultKeyValue);
    }

    /**
     * Varargs form of the method above; fieldNames is turned into a set the same way.
     */
    protected void saveSentenceMatchFieldName(String sentenceMatchName, String ...fieldNames) {
        DefaultKeyValue defaultKeyValue = new DefaultKeyValue(sentenceMatchName,
                new HashSet<>(CollectionUtils.arrayToList(fieldNames)));
        querySentenceMatchedFieldNamePairsList.add(defaultKeyValue);
    }

    /**
     * These setters replace the default limits; the values are not checked here.
     */
    public void setMatcherFuzzyTermLetterLimit(int matcherFuzzyTermLetterLimit) {
        this.MATCHER_FUZZY_TERM_LETTER_LIMIT = matcherFuzzyTermLetterLimit;
    }

    public void setMatcherWordTermLetterLimit(int matcherWordTermLetterLimit) {
        this.MATCHER_WORD_TERM_LETTER_LIMIT = matcherWordTermLetterLimit;
    }

    public void setMatcherSentenceLetterLimit(int matcherSentenceLetterLimit) {
        this.MATCHER_SENTENCE_LETTER_LIMIT = matcherSentenceLetterLimit;
    }
}
