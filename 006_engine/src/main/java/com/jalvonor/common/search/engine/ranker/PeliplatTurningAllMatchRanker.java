/*
 * Reorders an Elasticsearch response in three tiers after the search has run. Hits whose named
 * queries contain searchName are checked field by field against the normalized query. If a hit
 * passes its type threshold, a value equal to the query, or one containing the query or its alias,
 * puts it in the first tier; passing hits with neither go to the second tier. All other hits form
 * the third tier. A comparator picked from the request marks scores and sorts the first two tiers,
 * and ScoreDescComparator scores the third tier, with a popularity and hot boost for prefix
 * matches.
 */
package com.jalvonor.common.search.engine.ranker;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.PostRankerConfig;
import com.jalvonor.common.search.engine.facade.config.RankerComparatorConfig;
import com.jalvonor.common.search.engine.ranker.comparator.AbstractRankerComparator;
import com.jalvonor.common.search.engine.ranker.comparator.CelebsHotWeightComparator;
import com.jalvonor.common.search.engine.ranker.comparator.MovieSeriesYearPopularityWeightComparator;
import com.jalvonor.common.search.engine.ranker.comparator.ScoreDescComparator;
import com.jalvonor.common.search.engine.ranker.comparator.ScoreWeightDescComparator;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提升完全匹配重定义排序类
 * <p>
 * sortFieldNames 需要进行匹配比对并重新排序的字段名称列表。
 * thresholdTypeValueMap 类型阀值对照表，用来筛出低于阀值的低权重文档
 */
public class PeliplatTurningAllMatchRanker extends AbstractPostScoreRanker {
    private static final Logger logger = LoggerFactory.getLogger(PeliplatTurningAllMatchRanker.class);
    public static final String DEFAULT_THRESHOLD_TYPE_NAME = "default";
    /**
     * Source fields compared in order. An earlier field classifies a hit first, and a later field
     * can only raise it to a higher class. Must not be empty, because execute reads the first
     * entry when the first tier is empty.
     */
    private final List<String> sortFieldNames = new ArrayList<>();
    /**
     * Maps a value of the mark field to the minimum weight a hit needs; the "default" entry
     * applies to marks that have no entry of their own.
     */
    private final Map<String, Float> thresholdTypeValueMap = new HashMap<>();
    /**
     * Any matched query name containing this text makes a hit a candidate for the first two tiers.
     */
    private String searchName;
    private String thresholdFieldName = "weight";
    private String thresholdTypeFieldName = "mark";
    /**
     * Maps a comparator id to its instance. execute looks up the four built-in ids, and
     * prepareByConfig may add more or replace them.
     */
    private final Map<String, Comparator> comparatorMap = new HashMap<>();

    /**
     * When true the comparator follows the request marks; when false NormalComparator is used and
     * the best exact match is moved to the top.
     */
    private boolean enableTurningRankerNewSort = true;

    public PeliplatTurningAllMatchRanker() {
        super();
    }

    /**
     * Uses the given query-name marker and a single sort field, and keeps the default new-sort
     * flag instead of reading the system config.
     */
    public PeliplatTurningAllMatchRanker(RequestContext context, String searchName, String sortFieldNames) {
        this.context = context;
        this.searchName = searchName;
        this.sortFieldNames.add(sortFieldNames);
        //初始化 comparatorMap
        initComparator();
    }

    /**
     * Compares only the main index field and takes the new-sort flag from the context's system
     * config.
     */
    public PeliplatTurningAllMatchRanker(RequestContext context) {
        this.context = context;
        this.searchName = "EntiretyMatcher";
        sortFieldNames.add(context.KEY_MAIN_INDEX_FIELD);
        this.enableTurningRankerNewSort = context.getBizSysConfig().isEnableTurningRankerNewSort();
        //初始化 comparatorMap
        initComparator();
    }

    public PeliplatTurningAllMatchRanker(RequestContext context, String... sortFieldNames) {
        this.context = context;
        this.searchName = "EntiretyMatcher";
        this.sortFieldNames.addAll(Arrays.asList(sortFieldNames));
        this.enableTurningRankerNewSort = context.getBizSysConfig().isEnableTurningRankerNewSort();
        //初始化 comparatorMap
        initComparator();
    }


    /**
     * 注册内置的比较器
     */
    private void initComparator() {
        // These ids are the keys execute looks up; a configured comparator with the same id
        // replaces one of them.
        comparatorMap.put("CelebsComparator", new CelebsHotWeightComparator());
        comparatorMap.put("MovieSeriesComparator", new MovieSeriesYearPopularityWeightComparator());
        comparatorMap.put("NormalComparator", new ScoreWeightDescComparator());
        comparatorMap.put("ScoreDescComparator", new ScoreDescComparator());
    }

    public void execute() throws RuntimeException {
        // The query is lowercased and accent-stripped so that comparisons ignore case and accents,
        // e.g. "Amélie" becomes "amelie"; field values get the same treatment plus trimming.
        String q = context.getQ().toLowerCase();
        q = StringUtils.stripAccents(q);
        SearchHit topHit = null;
        List<SearchHit> willSortingDataList = new ArrayList<>();
        List<SearchHit> otherMatchHitList = new ArrayList<>();

        //开始计算、拆分
        for (SearchHit hit : context.getResponse().getHits().getHits()) {
            // Only hits whose named queries include searchName are candidates for the matching
            // tiers; the rest go straight to the third tier.
            if (hasAllMatchQuery(hit.getMatchedQueries()))   //命中了完全匹配查询的结果
            {
                willSortingDataList.add(hit);
            } else {
                otherMatchHitList.add(hit);
            }
        }
        List<SearchHit> extraAllMatchHitList = new ArrayList<>();//存放了 字段值完全等于查询词汇并满足阀值的SearchHit
        List<SearchHit> hasSameWordAndPosList = new ArrayList<>();//存放了 字段值包含查询词汇（或别名）并满足阀值的SearchHit
        List<SearchHit> hasSameWordList = new ArrayList<>(); //存放了 其他满足阀值的SearchHit
        List<SearchHit> notSortDataList = new ArrayList<>(); //存放了 不满足阀值的SearchHit
        List<SearchHit> sameWordSortedList = new ArrayList<>();

        // Each field's results are collected into working lists and merged after the pass, so
        // membership checks during a pass see only the results of earlier fields.
        for (String sortingFieldName : sortFieldNames) { //以字段名称作为排序字段

            List<SearchHit> wkExtraAllMatchHitList = new ArrayList<>();
            List<SearchHit> wkHasSameWordAndPosList = new ArrayList<>();
            List<SearchHit> wkHasSameWordList = new ArrayList<>();

            for (SearchHit hit : willSortingDataList) {
                Object obj = hit.getSourceAsMap().get(sortingFieldName);

                if (obj == null) {
                    continue;
                }
                // A String value becomes a one-item list; any other non-null value must be a list
                // of strings, or the cast fails with ClassCastException.
                List<String> titleList;
                if (obj instanceof String) {
                    titleList = new ArrayList<>();
                    titleList.add(obj.toString());
                } else {
                    titleList = (List<String>) obj;
                }

                boolean isExtraAllMatch = false;
                boolean isHasSameWordandPos = false;

                // The query's extra alias is normalized like the field values and ignored when
                // empty.
                String extraAliasQ = context.queryExecuteExtraWordAlias;
                if (!com.jalvonor.common.search.engine.util.StringUtils.isEmpty(extraAliasQ)) {
                    extraAliasQ = extraAliasQ.toLowerCase(Locale.ROOT).trim();
                    extraAliasQ = StringUtils.stripAccents(extraAliasQ);
                }

                //对列表中每一个词汇进行匹配并同时修改是否匹配的标识

                for (String s : titleList) {
                    s = s.toLowerCase().trim();
                    s = StringUtils.stripAccents(s);

                    // Equality wins over containment: once any value equals the query, the hit is
                    // exact even if another value only contains it. Example: values ["the matrix
                    // reloaded", "the matrix"] with query "the matrix" give an exact match.
                    if (s.equals(q)) {
                        //此searchHit的结果完全等于查询词汇
                        isExtraAllMatch = true;
                    } else if (!isExtraAllMatch && (s.contains(q) || (!com.jalvonor.common.search.engine.util.StringUtils.isEmpty(extraAliasQ) && s.contains(extraAliasQ)))) {
                        //此匹配结果包含了查询词汇或其别名
                        isHasSameWordandPos = true;
                    }
                }

                //根据匹配标识和阀值对结果进行分类
                if (isExtraAllMatch) {
                    // 超越指定阀值
                    if (canApplyThreshold(hit)) {
                        //此searchHit的结果完全等于查询词汇,并且满足阀值
                        if (!extraAllMatchHitList.contains(hit))
                            wkExtraAllMatchHitList.add(hit);
                    } else {
                        //不能应用阀值
                        if (!notSortDataList.contains(hit))
                            notSortDataList.add(hit);
                    }
                } else {
                    // A containment hit is skipped if an earlier field already placed it. Hits
                    // failing the threshold go into no tier list, so they stay among the
                    // candidates and end up in the third tier.
                    if (isHasSameWordandPos) {
                        if (canApplyThreshold(hit)) {
                            if (!hasSameWordAndPosList.contains(hit) &&
                                    !extraAllMatchHitList.contains(hit))//此允许在匹配多字段的时候 结果并不是前面已经匹配的结果
                            {
                                //此searchHit的结果包含查询词汇,并且满足阀值
                                wkHasSameWordAndPosList.add(hit);
                            }
                        } else {
                            if (!notSortDataList.contains(hit))//此允许在匹配多字段的时候 结果并不是前面已经匹配的结果
                                notSortDataList.add(hit);
                        }
                    } else {
                        // A candidate with no matching value still reaches the second tier if it
                        // passes its threshold, unless it already sits in a higher list.
                        if (canApplyThreshold(hit)) {
                            if (!hasSameWordList.contains(hit) &&
                                    !extraAllMatchHitList.contains(hit) &&
                                    !hasSameWordAndPosList.contains(hit)
                            )
                                wkHasSameWordList.add(hit);
                        } else {
                            if (!notSortDataList.contains(hit))//此允许在匹配多字段的时候 结果并不是前面已经匹配的结果
                                notSortDataList.add(hit);
                        }
                    }
                }
            }
            // Exact hits are removed from both lower lists, then new containment hits from the
            // second-tier list, so each hit sits only in the highest list its fields earned.
            // Example: with fields [title, alias], a hit containing the query in title and equal
            // to it in alias moves from the containment list to the exact list on the second pass.
            extraAllMatchHitList.addAll(wkExtraAllMatchHitList);
            hasSameWordAndPosList.removeAll(wkExtraAllMatchHitList);//如果前面的字段已经等于词汇，那么就把他从下面的列表中移除确保不被重复计算
            hasSameWordList.removeAll(wkExtraAllMatchHitList);

            hasSameWordList.removeAll(wkHasSameWordAndPosList);//如果前面的字段已经等于包含词汇，那么就把他从下面的列表中移除确保不被重复计算
            hasSameWordAndPosList.addAll(wkHasSameWordAndPosList);

            hasSameWordList.addAll(wkHasSameWordList);
            // Exact hits leave the candidates so later fields never reconsider them; containment
            // and unmatched hits stay, so a later field can raise them.
            willSortingDataList.removeAll(extraAllMatchHitList);
        } //end for(String sortingFieldName:sortFieldNames   )

        // The first tier holds the exact hits followed by the containment hits, each in the order
        // the fields and hits produced them.
        sameWordSortedList.addAll(extraAllMatchHitList);
        sameWordSortedList.addAll(hasSameWordAndPosList);
        // What remains are candidates with no value in any sort field or failing their threshold;
        // they join the third tier.
        willSortingDataList.removeAll(sameWordSortedList);
        willSortingDataList.removeAll(hasSameWordList);

        //标记匹配类型
        extraAllMatchHitList.forEach(m -> m.getSourceAsMap().put("matchType", "extractSameWord"));
        // matchType records each hit's class: extractSameWord for exact, sameWord for containment.
        // The second tier gets includeSameWord below, and the third tier gets other.
        hasSameWordAndPosList.forEach(m -> m.getSourceAsMap().put("matchType", "sameWord"));


        //确定置顶文档
        if (topHit == null) {
            // The head of the first tier, or else the highest-scoring candidate whose first sort
            // field equals the query; it is moved to the front only when the new sort is off.
            if (!CollectionUtils.isEmpty(sameWordSortedList))
                topHit = sameWordSortedList.get(0);
            else {
                topHit = getTopHitDoc(willSortingDataList, q, sortFieldNames.get(0));
            }
        }

        //根据查询的 marks 选择比较器
        final AbstractRankerComparator comparator;
        // Marks are compared without regard to case. Example: ["Movies"] selects
        // MovieSeriesComparator, ["celebs"] selects CelebsComparator, and ["user"] selects
        // ScoreDescComparator. Several marks, no marks or any other single mark fall back to
        // NormalComparator.
        if (this.enableTurningRankerNewSort) {
            if (context.getMarks().size() == 1 && ("movies".equalsIgnoreCase(context.getMarks().get(0)) || "series".equalsIgnoreCase(context.getMarks().get(0)))) {
                comparator = (AbstractRankerComparator) comparatorMap.get("MovieSeriesComparator");
            } else if (context.getMarks().size() == 1 && "celebs".equalsIgnoreCase(context.getMarks().get(0))) {
                comparator = (AbstractRankerComparator) comparatorMap.get("CelebsComparator");
            } else if (context.getMarks().size() == 1 && ("article".equalsIgnoreCase(context.getMarks().get(0)) || "user".equalsIgnoreCase(context.getMarks().get(0)) || "video".equalsIgnoreCase(context.getMarks().get(0)))) {
                comparator = (AbstractRankerComparator) comparatorMap.get("ScoreDescComparator");
            } else if (context.getMarks().size() > 0 && context.getMarks().contains("meta")) {
                comparator = (AbstractRankerComparator) comparatorMap.get("NormalComparator");
            } else {
                comparator = (AbstractRankerComparator) comparatorMap.get("NormalComparator");
            }
        } else {
            comparator = (AbstractRankerComparator) comparatorMap.get("NormalComparator");
        }

        // computeScore must leave a newScore in the source or the parse throws. A NaN is stored as
        // 0 so the sort compares real numbers. Each task writes only to its own hit's source map.
        sameWordSortedList.parallelStream().forEach(m -> {
            comparator.computeScore(m);
            Float newScore = Float.parseFloat(m.getSourceAsMap().get("newScore").toString());
            if (newScore.isNaN()) {
                newScore = 0.0f;
            }
            m.getSourceAsMap().put("newScore", newScore);
            m.getSourceAsMap().put("rankerType", "sameWord");
        });

        //实现对一些实体类型重复进行排序
        sameWordSortedList.sort(comparator);

        // The second tier uses the same comparator as the first but stays below it, because the
        // tiers are concatenated rather than merged.
        hasSameWordList.parallelStream().forEach(m -> {
            comparator.computeScore(m);
            Float newScore = Float.parseFloat(m.getSourceAsMap().get("newScore").toString());
            if (newScore.isNaN()) {
                newScore = 0.0f;
            }
            m.getSourceAsMap().put("newScore", newScore);
            m.getSourceAsMap().put("rankerType", "lowCreditSameWord");
            m.getSourceAsMap().put("matchType", "includeSameWord");
        });
        hasSameWordList.sort(comparator);

        // The third tier holds hits without a searchName query plus the leftover candidates,
        // scored by ScoreDescComparator whatever the marks are.
        otherMatchHitList.addAll(willSortingDataList);

        final AbstractRankerComparator otherComparator = (AbstractRankerComparator) comparatorMap.get("ScoreDescComparator");

        otherMatchHitList.parallelStream().forEach(m -> {
            otherComparator.computeScore(m);
            // Runs after computeScore because the boost multiplies the newScore that computeScore
            // produced.
            raiseScoreByPopularityAndHot(m);
            m.getSourceAsMap().put("rankerType", "other");
            m.getSourceAsMap().put("matchType", "other");
        });
        otherMatchHitList.sort(otherComparator);

        // Prints year, weight, popularity, newScore and hot for the first two tiers to standard
        // output when debug logging is on.
        if (logger.isDebugEnabled()) {
            List<SearchHit> debugHits = new ArrayList<>();
            debugHits.addAll(sameWordSortedList);
            debugHits.addAll(hasSameWordList);
            debugHits.forEach(hit -> {
                System.out.println("publicationYear=" + hit.getSourceAsMap().get("publicationYear") +
                        ", weight=" + hit.getSourceAsMap().get("weight") +
                        ", popularity=" + hit.getSourceAsMap().get("popularity") +
                        ", newScore=" + hit.getSourceAsMap().get("newScore") +
                        ", hot=" + hit.getSourceAsMap().get("hot"));
            });
        }

        // The tiers are concatenated in order, so sorting never moves a hit across a tier
        // boundary.
        List<SearchHit> finalHits = new ArrayList<>();
        finalHits.addAll(sameWordSortedList);
        finalHits.addAll(hasSameWordList);
        finalHits.addAll(otherMatchHitList);


        // Remove then insert at index 0 puts the best exact match first without listing it twice.
        if (!enableTurningRankerNewSort && topHit != null) {
            finalHits.remove(topHit);
            finalHits.add(0, topHit);
        }
        try {
            // A failure while writing the hits back is logged and rethrown unchecked, so the
            // ranking fails for the caller.
            SearchUtils.replaceHits(context.getResponse().getHits(), finalHits.toArray());
        } catch (Exception e) {
            logger.error("Error while replace hits into response. Exception:", e);
            throw new RuntimeException(e);
        }
    }

    //对前缀类匹配的结果按 popularity 与 hot 提升分数
    private void raiseScoreByPopularityAndHot(SearchHit hit) {
        // Only the first matched query name containing "prefix" or "check_defaultcompensator",
        // ignoring case, triggers the boost, and the loop then breaks, so a hit is boosted at most
        // once.
        for (String matchedQuerie : hit.getMatchedQueries()) {
            if (com.jalvonor.common.search.engine.util.StringUtils.isEmpty(matchedQuerie))
                continue;
            if (matchedQuerie.toLowerCase().indexOf("prefix") != -1 || matchedQuerie.toLowerCase().indexOf("check_defaultCompensator".toLowerCase()) != -1) {
                // Read outside the try blocks, so a newScore that computeScore did not set throws
                // here.
                float newScore = Float.parseFloat(hit.getSourceAsMap().get("newScore").toString());
                try {
                    float popularity = Float.parseFloat(hit.getSourceAsMap().get("popularity").toString());
                    // Popularity above 9,980,000 multiplies the score by 1 + excess / 7000, so
                    // popularity 9,987,000 doubles it. A missing or non-numeric popularity is
                    // skipped by the empty catch.
                    if (popularity > 9980000) {
                        newScore = newScore * (1 + ((popularity - 9980000) / 7000f));
                        hit.getSourceAsMap().put("newScore", newScore);
                        hit.getSourceAsMap().put("reComputeScoreBy", "other");
                    }
                } catch (Exception e) {

                }
                try {
                    float hot = Float.parseFloat(hit.getSourceAsMap().get("hot").toString());
                    // Hot above 98,000 multiplies by 1 + excess / 700 on top of any popularity
                    // boost, so hot 98,700 doubles the already boosted score.
                    if (hot > 98000) {
                        newScore = newScore * (1 + ((hot - 98000) / 700f));
                        hit.getSourceAsMap().put("newScore", newScore);
                        hit.getSourceAsMap().put("reComputeScoreBy", "other");
                    }
                } catch (Exception e) {

                }
                break;
            }
        }
    }

    /**
     * Keeps hits scoring strictly above 10% of the first hit's score and moves the rest to
     * cutoffList, rewriting sourceList in place. The first hit is the reference, so the list
     * should be in descending score order. Example: a first score of 20 gives a cutoff of 2, so a
     * hit scoring exactly 2 is moved.
     */
    private List<SearchHit> filterHitsforSortByScore(List<SearchHit> sourceList, List<SearchHit> cutoffList) {
        if (CollectionUtils.isEmpty(sourceList))
            return sourceList;
        SearchHit topScoreHit = sourceList.get(0);
        List<SearchHit> weightSortList = new ArrayList<>();
        for (SearchHit hit : sourceList) {
            if (hit.getScore() > topScoreHit.getScore() * 0.1)
                weightSortList.add(hit);
            else
                cutoffList.add(hit);
        }
        sourceList.clear();
        sourceList.addAll(weightSortList);
        return sourceList;
    }


    /**
     * 判断文档是否满足其类型对应的阀值
     */
    private boolean canApplyThreshold(SearchHit hit) {
        // Returns true, meaning the hit passes, when it has no mark, when neither its mark nor
        // "default" has a threshold, or when no weight field is configured. Example: with {movies:
        // 50, default: 10}, a movies hit weighing 40 fails, and a user hit weighing 40 passes
        // against the default.
        String thresholdType = Objects.toString(hit.getSourceAsMap().get(thresholdTypeFieldName), "");
        if (com.jalvonor.common.search.engine.util.StringUtils.isEmpty(thresholdType))
            return true;
        if ((thresholdTypeValueMap.get(thresholdType) == null) && (thresholdTypeValueMap.get(DEFAULT_THRESHOLD_TYPE_NAME) == null))
            return true;
        if (com.jalvonor.common.search.engine.util.StringUtils.isEmpty(thresholdFieldName))
            return true;
        // A missing weight counts as 0 and fails any positive threshold; a non-numeric weight
        // throws NumberFormatException.
        float f = Float.parseFloat(Objects.toString(hit.getSourceAsMap().get(thresholdFieldName), "0"));
        if ((thresholdTypeValueMap.get(thresholdType) != null && f < thresholdTypeValueMap.get(thresholdType)) ||
                (thresholdTypeValueMap.get(thresholdType) == null && f < thresholdTypeValueMap.get(DEFAULT_THRESHOLD_TYPE_NAME))) {
            return false;
        }
        return true;
    }

    /**
     * 获取字段值等于查询词汇且分数最高的文档
     */
    private SearchHit getTopHitDoc(List<SearchHit> soureHitsList, String qStr, String sourceFieldName) {
        // Returns the highest-scoring hit that passes its threshold and has a value equal to the
        // query after lowercasing, accent stripping and trimming, or null if there is none.
        // maxScore starts at -10 so any ordinary score can win. On a tie, the earlier hit is kept.
        boolean isExtraAllMatch = false;
        float maxScore = -10.0f;
        SearchHit topHit = null;
        for (SearchHit hit : soureHitsList) {
            Object obj = hit.getSourceAsMap().get(sourceFieldName);

            if (obj == null) {
                continue;
            }
            List<String> titleList = null;

            if (obj instanceof String) {
                titleList = new ArrayList<>();
                titleList.add(obj.toString());
            } else {
                titleList = (List) obj;
            }
            for (String s : titleList) {
                s = StringUtils.stripAccents(s.toLowerCase());
                if (s.trim().equals(qStr)) {
                    if (maxScore < hit.getScore() && canApplyThreshold(hit)) {
                        topHit = hit;
                        maxScore = hit.getScore();
                    }
                    if (canApplyThreshold(hit))
                        break;
                }
            }
        }
        return topHit;
    }

    @Override
    public List<String> sortFieldNames() {
        return sortFieldNames;
    }

    /**
     * Substring test, e.g. "EntiretyMatcher" matches a query named "title_EntiretyMatcher"; an
     * empty array gives false.
     */
    private boolean hasAllMatchQuery(String[] matchQuerys) {
        boolean retVal = false;
        for (String str : matchQuerys) {
            if (str.indexOf(this.searchName) != -1)
                return true;
        }
        return retVal;
    }


    public void prepareByConfig(PostRankerConfig config) {
        this.postRankerConfig = config;
        Map<String, Object> params = config.getParams();
        // A missing key falls back to the same default the field starts with.
        this.searchName = params.getOrDefault("SearchName", "EntiretyMatcher").toString();
        this.thresholdTypeFieldName = params.getOrDefault("thresholdTypeFieldName", "mark").toString();
        this.thresholdFieldName = params.getOrDefault("thresholdFieldName", "weight").toString();
        // The new-sort flag is read from the key enableTunningRankerNewSort and parsed by
        // Boolean.valueOf, so any text other than "true", ignoring case, turns it off.
        this.enableTurningRankerNewSort = Boolean.valueOf(params.getOrDefault("enableTunningRankerNewSort", "true").toString());
        // sortFieldNames is required and replaces the constructor's fields; without the key,
        // addAll throws NullPointerException.
        List<String> sortedFieldNameList = (List<String>) params.get("sortFieldNames");
        sortFieldNames.clear();
        sortFieldNames.addAll(sortedFieldNameList);
        // The threshold table is replaced only when this key holds a list of {name, value} maps;
        // otherwise the earlier thresholds stay. A non-numeric value throws NumberFormatException.
        Object objItem = params.get("thresholdTypeValue");
        if (objItem instanceof List) {
            List<Map<String, Object>> thresholdTypeValueMapList = (List<Map<String, Object>>) objItem;
            this.thresholdTypeValueMap.clear();
            for (Map<String, Object> thresholdTypeValueMap : thresholdTypeValueMapList) {
                String name = thresholdTypeValueMap.get("name").toString();
                float value = Float.parseFloat(thresholdTypeValueMap.get("value").toString());
                this.thresholdTypeValueMap.put(name, value);
            }
        }
        //Comparator初始化
        for (RankerComparatorConfig rankerComparatorConfig : config.getComparators()) {
            // Each configured comparator is loaded by class name through its no-argument
            // constructor, prepared with its compute expression and empty system params, and
            // registered under its id. A blank class name, or a load or instantiation failure,
            // aborts with RuntimeException.
            if (com.jalvonor.common.search.engine.util.StringUtils.isEmpty(rankerComparatorConfig.getFullClassName())) {
                throw new RuntimeException("PostRanker class name must not empty!");
            }

            try {
                Class clz = Class.forName(rankerComparatorConfig.getFullClassName());
                AbstractRankerComparator abstractRankerComparator = (AbstractRankerComparator) clz.newInstance();
                abstractRankerComparator.prepareByConfig(rankerComparatorConfig.getComputeExpress());
                abstractRankerComparator.appendSysParams(Collections.EMPTY_MAP);
                comparatorMap.put(rankerComparatorConfig.getIdName(), abstractRankerComparator);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        this.inited = true;
    }
}
