/*
 * Reorders Elasticsearch hits so that documents matched by the whole-query named query come first,
 * grouped by how their chosen text fields compare with the lowercased query string. Hits whose
 * matched query names contain searchName are ranked field by field in the order of
 * willRankedFieldNames. A hit lacking the current field is deferred to the next field; otherwise
 * it lands in an exact, a contains or an other tier. The remaining hits follow by score, one
 * exact-match hit is pinned to the front, and the reordered array is written back into the
 * response.
 */
package com.jalvonor.common.search.engine.ranker;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleTunningAllMatchRanker extends AbstractPostScoreRanker {
    private static Logger logger = LoggerFactory.getLogger(SimpleTunningAllMatchRanker.class);
    public final static String DEFAULT_THRESHOLD_TYPE_NAME = "default";
    /**
     * Supplies the response, the query q and the extra alias string read during execute.
     */
    private RequestContext context;
    private String searchName;
    private List<String> willRankedFieldNames = new ArrayList<>();
    /**
     * Ranks a single field and takes a caller-chosen substring that a matched query name must
     * contain.
     */
    public SimpleTunningAllMatchRanker(RequestContext context,
                                       String searchName,
                                       String willRankedFieldNames) {
        this.context = context;
        this.searchName = searchName;
        this.willRankedFieldNames.add(willRankedFieldNames);
    }




    /**
     * Ranks only the main index field named by RequestContext and selects hits whose matched query
     * names contain EntiretyMatcher.
     */
    public SimpleTunningAllMatchRanker(RequestContext context) {
        this.context = context;
        this.searchName = "EntiretyMatcher";
        this.willRankedFieldNames.add(context.KEY_MAIN_INDEX_FIELD);
    }

    /**
     * Field names are tried in the given order, so earlier fields take precedence over later ones.
     */
    public SimpleTunningAllMatchRanker(RequestContext context,
                                       String ...willRankedFieldNames) {
        this.context = context;
        this.searchName = "EntiretyMatcher";
        this.willRankedFieldNames.addAll(Arrays.asList(willRankedFieldNames));
    }

    @Override
    public void execute() throws RuntimeException {
        SearchResponse response = context.getResponse();
        SearchHits hits = response.getHits();
        SearchHit[] hitDocs = hits.getHits();

        List<SearchHit> otherMatchHitList = new ArrayList<>();
        List<SearchHit> finalHits = new ArrayList<>();
        List<SearchHit> willSortingDataList = new ArrayList<>();
        // Lowercased with the default locale; every field value is lowercased and trimmed before
        // it is compared with this string.
        String q = context.getQ().toLowerCase();
        SearchHit topHit = null;
        //1、先获取到需要过滤出来的数据
        for(SearchHit hit: hitDocs) {
            //hasAllMatchQuery满足条件的话，说明此doc是整个全r匹配query匹配的，不满足的话，说明可能是公式打分的
            if(hasAllMatchQuery(hit.getMatchedQueries())) {
                willSortingDataList.add(hit);
            }else {
                otherMatchHitList.add(hit);
            }
        }



        // Collects hits without the current field so the next field in priority order can rank
        // them; whatever is still left after the last field joins the other hits.
        List<SearchHit> notSortDataList = new ArrayList<>();
        //定制排序字段的优先级
        for(String sortingFieldName : willRankedFieldNames) {

            List<SearchHit> hasSameWordAndPosList = new ArrayList<>();
            List<SearchHit> hasSameWordList = new ArrayList<>();
            List<SearchHit> extraAllMatchHitList = new ArrayList<>();
            for (SearchHit hit : willSortingDataList) {
                Object obj = parseHitFieldValue(hit.getSourceAsMap(), sortingFieldName);
                if(obj == null) {
                    // 没有此字段的doc留给下一个排序字段处理
                    notSortDataList.add(hit);
                    continue;
                }
                List<String> titleList = null;
                if(obj instanceof String) {
                    titleList = new ArrayList<>();
                    titleList.add(obj.toString());
                }else {
                    titleList = (List<String>) obj;
                }
                boolean isExtraAllMatch = false;
                boolean isHasSameWordandPos = false;
                String extraAliasQ = context.queryExecuteExtraWordAlias;
                if(!StringUtils.isEmpty(extraAliasQ)) {
                    extraAliasQ = extraAliasQ.toLowerCase(Locale.ROOT).trim();
                }
                // Example: for q "star wars", a value "Star Wars " is an exact match, "Star Wars:
                // Episode IV" contains q, and "Solo" falls to the last tier; one exact value among
                // several makes the whole hit exact.
                for (String s: titleList) {
                    s = s.toLowerCase().trim();
                    if(s.equals(q)) {
                        isExtraAllMatch = true;
                    }else
                        //如果没有任何一个字段的值和q全匹配的话，对未匹配的记录，看是否有和查询串有相同的字符串
                        if(!isExtraAllMatch && (s.indexOf(q) >= 0 || (!StringUtils.isEmpty(extraAliasQ) && s.indexOf(extraAliasQ) >= 0))) {
                            isHasSameWordandPos = true;
                        }
                }
                if(isExtraAllMatch) {
                    extraAllMatchHitList.add(hit);
                }else if(isHasSameWordandPos) {
                    hasSameWordAndPosList.add(hit);
                }else {
                    hasSameWordList.add(hit);
                }
            }

            // Sorting here puts the best exact-match hit at index 0 for the top-hit check below.
            extraAllMatchHitList.sort(new ScoreDescComparator());
            hasSameWordAndPosList.sort(new ScoreDescComparator());

            //相同的单词和匹配的字符串位置
            List<SearchHit> sameWordSortedList = new ArrayList<>();
            sameWordSortedList.addAll(extraAllMatchHitList);
            sameWordSortedList.addAll(hasSameWordAndPosList);
            // Re-sorting the merged list interleaves exact and contains hits by score instead of
            // keeping them tiered; the sort is stable, so on equal scores exact matches stay
            // first.
            sameWordSortedList.sort(new ScoreDescComparator());

            // Only the first field that yields a top hit decides it. If the best exact match is
            // outscored by a contains hit, it is pinned anyway. Otherwise getTopHitDoc looks for
            // the highest-scoring hit whose value equals q; it returns null when there is none,
            // which leaves the choice to the next field.
            if (topHit == null) {
                //如果和q全匹配的字段里没有一条doc在过滤出来的所有数据里分数最高，那么就取分数最高的
                if (!CollectionUtils.isEmpty(extraAllMatchHitList) && !extraAllMatchHitList.get(0).equals(sameWordSortedList.get(0))) {
                    topHit = extraAllMatchHitList.get(0);
                } else {
                    //从最优先的title字段里把那最符合的doc给拿走，作为最终结果的首位
                    topHit = getTopHitDoc(willSortingDataList, q, sortingFieldName);
                }
            }

            // Must run after getTopHitDoc, which scans this list; from here on the list holds only
            // the hits deferred to the next field.
            willSortingDataList.clear();
            willSortingDataList.addAll(notSortDataList);
            notSortDataList.clear();
            sameWordSortedList.sort(new ScoreDescComparator());
            hasSameWordList.sort(new ScoreDescComparator());

            //按顺序添加结果
            finalHits.addAll(sameWordSortedList);
            finalHits.addAll(hasSameWordList);
        }

        // Hits that had none of the ranked fields are merged with the non-matching hits and ranked
        // purely by score, after every tier.
        otherMatchHitList.addAll(willSortingDataList);
        otherMatchHitList.sort(new ScoreDescComparator());
        finalHits.addAll(otherMatchHitList);

        // remove drops the first occurrence found by equals, so the pinned hit is taken out of its
        // tier before being inserted at index 0.
        if (topHit != null) {
            finalHits.remove(topHit);
            finalHits.add(0, topHit);
        }

        try {
            // Writes the reordered hits back into the response's SearchHits; any failure is logged
            // and rethrown unchecked.
            SearchUtils.replaceHits(hits, finalHits.toArray());
        } catch (Exception e) {
            logger.error("Error while repalce hits into response. Exception:", e);
            throw new RuntimeException(e);
        }
    }

    /**获取此sourceText文档中的hitFieldName的值
     */
    private Object parseHitFieldValue(Map<String, Object> hittedMap,
                                    String hitFieldName){
        // Example: "titles.name" on a titles list of maps yields a list of the non-empty name
        // values, and on a single map yields its name. Only the first two path segments are read,
        // and a missing top-level key returns null.
        Object retVal = "";
        String[] fieldNames = hitFieldName.split("\\.");
        if(fieldNames.length > 1){
            Object obj = hittedMap.get(fieldNames[0]);
            if(obj == null) {
                return obj;
            }
            if(obj instanceof  ArrayList){
                List<String> objList = new ArrayList<>();
                List<Map<String, String>> itemList = (ArrayList)obj;
                for(Map<String, String> item : itemList){
                    String curStr = item.get(fieldNames[1]);
                    if(!com.jalvonor.common.search.engine.util.StringUtils.isEmpty(curStr))
                        objList.add(curStr);
                }
                retVal = objList;
            }else{
                Map<String, String> itemMap = (HashMap<String, String>) obj;
                retVal = itemMap.get(fieldNames[1]);
            }
        }else{
            retVal = hittedMap.get(fieldNames[0]);
        }
        return retVal;
    }

    private float getCurrentScore(SearchHit doc) {
        return 1.0F;
    }

    /**
     * Returns the highest-scoring hit that has a value of the field equal to qStr after
     * lowercasing and trimming. The strict comparison keeps the earliest hit on ties, and null
     * comes back when no hit matches.
     */
    private SearchHit getTopHitDoc(List<SearchHit> soureHitsList, String qStr, String sourceFieldName) {
        float maxScore = -10;

        SearchHit topHit = null;
        for (SearchHit hit: soureHitsList) {
            Object obj = parseHitFieldValue(hit.getSourceAsMap(), sourceFieldName);
            if(obj == null) {
                continue;
            }
            List<String> titleList = null;
            if(obj instanceof String) {
                titleList = new ArrayList<>();
                titleList.add(obj.toString());
            }else {
                titleList = (List<String>) obj;
            }
            for(String s : titleList) {
                s = s.toLowerCase();
                if (s.trim().equals(qStr)) {
                    if (maxScore < hit.getScore()) {
                        topHit = hit;
                        maxScore = hit.getScore();
                    }
                    break;
                }
            }
        }

        return topHit;
    }

    @Override
    public List<String> sortFieldNames() {
        return this.willRankedFieldNames;
    }

    /**
     * Matches by substring anywhere in the name, not by prefix; an empty array returns false.
     */
    private boolean hasAllMatchQuery(String[] matchQueries) {
        boolean retVal = false;
        for(String str: matchQueries) {
            if(str.indexOf(searchName) != -1) {
                return true;
            }
        }
        return retVal;
    }

    /**
     * Orders hits by descending score with nulls last; equal scores compare as 0, so the stable
     * List.sort keeps their earlier order.
     */
    private static class ScoreDescComparator implements Comparator<SearchHit>, Serializable {

        @Override
        public int compare(SearchHit o1, SearchHit o2) {
            if (o1 == null) {
                if (o2 == null) {
                    return 0;
                }
                return 1;
            } else if (o2 == null) {
                return -1;
            }
            if (o1 == o2) {
                return 0;
            }
            if (o1.getScore() == o2.getScore()) {
                return 0;
            }

            if (o1.getScore() > o2.getScore()) {
                return -1;
            }
            return 1;
        }

    }

}
