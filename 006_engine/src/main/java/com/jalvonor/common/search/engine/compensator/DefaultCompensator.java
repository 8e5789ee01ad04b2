/*
 * Runs a fallback search on the first page when the main search returned few hits, and replaces
 * the context's response with the fallback result. A constructor that takes a context, or
 * setContext followed by prepareByConfig, must run init before execute, because init fetches the
 * client and registers the match field. Inline filters collected through filter() become filter
 * clauses of a fuzzy match query. After the fallback response is saved, the inherited post filters
 * and post rankers run in list order. The post stages take no arguments, so they rely on that
 * saved response being in place first.
 */
package com.jalvonor.common.search.engine.compensator;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.CompensatorConfig;
import com.jalvonor.common.search.engine.filter.Filter;
import com.jalvonor.common.search.engine.filter.InlineFilter;
import com.jalvonor.common.search.engine.filter.PostFilter;
import com.jalvonor.common.search.engine.ranker.AbstractInlineScoreRanker;
import com.jalvonor.common.search.engine.ranker.AbstractPostScoreRanker;
import com.jalvonor.common.search.engine.ranker.ScoreRanker;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 补偿器：当首页查询召回的文档数不超过triggeCompensateHitDocLimit时，
 * 在匹配字段上用模糊匹配重新查询，并对结果执行后置过滤器与后置排序器。
 */
public class DefaultCompensator extends AbstractCompensator {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    public static final String DEFAULT_COMPENSATE_NAME = "DefaultCompensator";
    Random r = new Random(System.nanoTime());
    private RestHighLevelClient restHighLevelClient;

    /**
     * Holds the trigger threshold and tuning values. prepareByConfig overwrites only the trigger
     * limit on this same instance; the three-argument constructor swaps in the caller's object.
     */
    private CompensateParameter compensateParameter = new CompensateParameter();
    /**
     * Each filter added here becomes one filter clause in buildInternal; a filter whose build
     * returns null adds nothing.
     */
    private List<InlineFilter> inlineFilterList = new ArrayList<>();
    private List<AbstractInlineScoreRanker> inLineRankerList = new ArrayList<>();

    /**
     * Boost on the inner bool that wraps the fuzzy match clause.
     */
    private float mainWordBoost = 5.0F;
    /**
     * Boost applied to the outer should query in execute, on top of mainWordBoost.
     */
    private float compensateWordBoost = 0.5F;

    /**
     * Suffix for named queries; each buildInternal call takes the next value, so one instance
     * yields check_defaultCompensator_0, then check_defaultCompensator_1, and so on.
     */
    private AtomicInteger matchsentenceCount = new AtomicInteger(0);


    public DefaultCompensator() {
        this.compensateName = DEFAULT_COMPENSATE_NAME;
    }

    /**
     * Uses the context's main index field as the match field; init then registers that field under
     * this compensator's name.
     */
    public DefaultCompensator(RequestContext context) {
        this.compensateName = DEFAULT_COMPENSATE_NAME;

        this.context = context;
        this.q = context.getQ();
        this.matchFieldName = context.KEY_MAIN_INDEX_FIELD;
        this.compensateParameter = new CompensateParameter();
        init();
    }

    public DefaultCompensator(RequestContext context, String matchFieldName) {
        this.compensateName = DEFAULT_COMPENSATE_NAME;

        this.context = context;
        this.q = context.getQ();
        this.matchFieldName = matchFieldName;
        this.compensateParameter = new CompensateParameter();

        init();
    }

    public DefaultCompensator(RequestContext context, String matchFieldName, CompensateParameter compensateParameter) {
        this.compensateName = DEFAULT_COMPENSATE_NAME;

        this.context = context;
        this.q = context.getQ();
        this.matchFieldName = matchFieldName;
        this.compensateParameter = compensateParameter;
        init();
    }

    @Override
    public Compensator filter(InlineFilter filter) {
        this.inlineFilterList.add(filter);
        return this;
    }

    /**
     * Needs a non-null context. It maps compensateName to matchFieldName in the context, takes the
     * shared Elasticsearch client and marks the instance ready. prepareByConfig calls it again
     * after changing the match field, so the pair stored there is the configured one.
     */
    private void init() {
        context.saveMatcheNameandMatcheFieldNamePair(this.compensateName, this.matchFieldName);
        restHighLevelClient = context.getRestHighLevelClient();
        this.inited = true;
    }


    @Override
    public void execute() throws RuntimeException {
        SearchResponse response = context.getResponse();
        String indexName = context.indexName();
        getValidWordNrom(q);

        // The search is skipped only when the hit count exceeds the limit; with the default of 15,
        // 10 hits or 0 hits trigger compensation and 16 hits do not.
        if (response.getHits().getHits().length > 0 && response.getHits().getHits().length > compensateParameter.triggeCompensateHitDocLimit) {
            return;
        }
        // 只在第一页进行补偿
        if (context.fromIndex() > 0) {
            return;
        }
        QueryBuilder queryBuilder = this.buildInternal(this.q);
        SearchRequest request = new SearchRequest(new String[]{indexName});

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // Fetches a fixed window of 200 hits from offset 0, independent of the requested page
        // size.
        int prepareSize = 200;
        // Highlights only the match field, breaking fragments at sentence boundaries;
        // requireFieldMatch(false) allows highlighting even when the field was not the one
        // matched.
        sourceBuilder.query(queryBuilder.queryName(compensateName).boost(compensateWordBoost)).size(prepareSize).from(0).highlighter(
                new HighlightBuilder()
                        .field(new HighlightBuilder.Field(matchFieldName)
                                .postTags(context.getHighlightPostTag())
                                .preTags(context.getHighlightPreTag())
                                .boundaryScannerType(HighlightBuilder.BoundaryScannerType.SENTENCE)
                                .requireFieldMatch(false)

                        ));
        request.source(sourceBuilder);

        SearchResponse esResponse = null;
        try {
            // On any exception the method logs to stdout and returns, so the context keeps the
            // original response and no post filter or ranker runs.
            esResponse = SearchUtils.search(restHighLevelClient, request);
        } catch (Exception e) {
            System.out.println("Exception :" + e.getMessage() + " q=" + this.q);
            return;
        }

        // The post stages below run after this point, so they see the fallback hits rather than
        // the main search's hits.
        context.saveResponse(esResponse);

        for (Filter filter : postFilterList) {
            // A filter runs only if it both reports the post type and is a PostFilter; any other
            // filter in the list is passed over.
            if (filter.getFilterType() == Filter.FILTER_TYPE_POST && filter instanceof PostFilter) {
                ((PostFilter) filter).doFilter();
            }
        }

        for (ScoreRanker ranker : postRankerList) {
            // Compares against the enum ordinal, so a ranker must report POST_SCORERANKER's
            // ordinal and also extend AbstractPostScoreRanker to run.
            if (ranker.getType() == ScoreRanker.RANKER_TYPE.POST_SCORERANKER.ordinal() && ranker instanceof AbstractPostScoreRanker) {
                ((AbstractPostScoreRanker) ranker).execute();
            }
        }

    }

    /**
     * Builds a bool whose must clause is a fuzzy match of q on the match field (fuzziness auto,
     * transpositions allowed), boosted by mainWordBoost. If filters exist, it nests that bool
     * under a bool holding the filter clauses. Each inline ranker may then wrap the result, and
     * the final query is named and placed in a should clause.
     */
    private QueryBuilder buildInternal(String q) {
        QueryBuilder mainQuery = null;

        BoolQueryBuilder mainAllWordQuery = QueryBuilders.boolQuery().must(QueryBuilders.matchQuery(matchFieldName, q).fuzziness("auto").fuzzyTranspositions(true)).boost(mainWordBoost);

        mainQuery = mainAllWordQuery;
        if (!CollectionUtils.isEmpty(inlineFilterList)) {
            BoolQueryBuilder filterQuery = QueryBuilders.boolQuery();
            QueryBuilder query;
            for (InlineFilter filter : inlineFilterList) {
                query = filter.build();
                if (query != null) {
                    filterQuery.filter(query);
                }
            }
            // The wrapper bool is used only if at least one filter produced a query; otherwise the
            // bare match bool stays the main query.
            if (filterQuery.filter().size() > 0) {
                mainQuery = filterQuery.must(mainAllWordQuery);
            }
        }
        if (!CollectionUtils.isEmpty(inLineRankList)) {
            for (AbstractInlineScoreRanker ranker : inLineRankList) {
                // Each ranker receives the previous ranker's output, so list order sets the
                // nesting: the first ranker wraps innermost.
                mainQuery = ranker.build(mainQuery);
            }
        }
        // The unique name is recorded against matchFieldName and pushed to the context, which lets
        // hits tagged with this name be traced back to the field.
        String querySentenceName = getSentenceQueryName();
        saveSentenceMatchFieldName(querySentenceName, matchFieldName);
        saveQuerySentenceMatchedFieldNameMapToContext();
        mainQuery.queryName(querySentenceName);
        // A bool with a single should clause and no must clause, so that clause has to match for a
        // document to be returned.
        return QueryBuilders.boolQuery().should(mainQuery);
    }

    private String getSentenceQueryName() {
        return "check_defaultCompensator_" + this.matchsentenceCount.getAndIncrement();
    }


    /**
     * Turns dots into spaces, trims and splits on runs of whitespace or Unicode space separators,
     * then keeps words longer than one character. Example: "a.b cd  efg" becomes "a b cd  efg",
     * which splits to [a, b, cd, efg] and returns [cd, efg].
     */
    private String[] getValidWordNrom(String q) {
        String[] newQs = q.replaceAll("\\.", " ").trim().split("([\\s\\p{Zs}])+");
        int count = 0;
        List<String> list = new ArrayList<>();
        for (String word : newQs) {
            if (word.length() > 1) {
                list.add(word);
            }
        }
        newQs = new String[list.size()];
        for (int index = 0; index < list.size(); ++index) {
            newQs[index] = list.get(index);
        }
        return newQs;
    }


    @Override
    public void prepareByConfig(CompensatorConfig config) {
        this.compensaterConfig = config;

        this.matchFieldName = config.getMatcherParams().getMatchFieldName();
        Object obj = config.getMatcherParams().getExtParams().get("triggeCompensateHitDocLimit");
        if (obj != null) {
            try {
                this.compensateParameter.triggeCompensateHitDocLimit = Integer.parseInt(obj.toString());
            } catch (Exception ignored) {
            }
        }
        init();
    }

    /**
     * Tuning values with fluent setters that return this, so calls chain. Of these, execute reads
     * only triggeCompensateHitDocLimit.
     */
    public static class CompensateParameter {
        private int triggeCompensateHitDocLimit = 15;
        private int mininumTotalWordCharLimit = 11;
        private float mainWordRateLimimt = 0.68F;
        private float compensateHitScale = 1.8F;

        private int takeCompensateHitDocLimit = 20;

        public int getTakeCompensateHitDocLimit() {
            return takeCompensateHitDocLimit;
        }

        public CompensateParameter setTakeCompensateHitDocLimit(int takeCompensateHitDocLimit) {
            this.takeCompensateHitDocLimit = takeCompensateHitDocLimit;
            return this;
        }

        public int getTriggeCompensateHitDocLimit() {
            return triggeCompensateHitDocLimit;
        }

        public CompensateParameter setTriggeCompensateHitDocLimit(int triggeCompensateHitDocLimit) {
            this.triggeCompensateHitDocLimit = triggeCompensateHitDocLimit;
            return this;
        }

        public int getMininumTotalWordCharLimit() {
            return mininumTotalWordCharLimit;
        }

        public CompensateParameter setMininumTotalWordCharLimit(int mininumTotalWordCharLimit) {
            this.mininumTotalWordCharLimit = mininumTotalWordCharLimit;
            return this;
        }

        public float getMainWordRateLimimt() {
            return mainWordRateLimimt;
        }

        public CompensateParameter setMainWordRateLimimt(float mainWordRateLimimt) {
            this.mainWordRateLimimt = mainWordRateLimimt;
            return this;
        }

        public float getCompensateHitScale() {
            return compensateHitScale;
        }

        public CompensateParameter setCompensateHitScale(float compensateHitScale) {
            this.compensateHitScale = compensateHitScale;
            return this;
        }
    }
}
