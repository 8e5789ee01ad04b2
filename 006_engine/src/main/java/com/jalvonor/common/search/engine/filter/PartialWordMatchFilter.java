/*
 * Checks hits that matched one of the target named queries to see whether every query word is
 * covered by highlighted parts of matchFieldName, and drops those that are not. Each highlighted
 * substring that is long enough relative to its word marks the query tokens that contain it, and a
 * hit passes when all tokens are marked. Hits still failing get a second chance in
 * tryFilterByMinimuIndexField, which compares highlighted length with the whole query. The kept
 * hits, a reduced total and a recomputed max score are written back into the response.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;

public class PartialWordMatchFilter extends AbstractSimilarityFilter {


    private String[] targetMatchName;
    /**
     * Minimum share of a highlighted word that its highlighted part must cover, default 0.33,
     * compared as percentages in doFilter.
     */
    private float rate = 0.33F;



    public PartialWordMatchFilter(RequestContext context, String... targetMatchName) {
        this.context = context;
        this.targetMatchName = new String[targetMatchName.length];
        for (int i = 0; i < targetMatchName.length; i++) {
            this.targetMatchName[i] = targetMatchName[i].toLowerCase();
        }
        Arrays.sort(this.targetMatchName);
        // The field defaults to the context's fuzzy sub-index field unless a constructor takes
        // matchedFieldName.
        this.matchFieldName = context.fuzzySubIndexFieldName;
        init();
    }

    public PartialWordMatchFilter(RequestContext context) {
        this.context = context;
        this.targetMatchName = new String[]{"PartialWordMatcher".toLowerCase()};
        this.matchFieldName = context.fuzzySubIndexFieldName;
        init();
    }


    public PartialWordMatchFilter(RequestContext context, float rate, String... targetMatchName) {
        this.context = context;
        this.targetMatchName = new String[targetMatchName.length];
        for (int i = 0; i < targetMatchName.length; i++) {
            this.targetMatchName[i] = targetMatchName[i].toLowerCase();
        }
        Arrays.sort(this.targetMatchName);
        this.matchFieldName = context.fuzzySubIndexFieldName;
        this.rate = rate;
        init();
    }

    public PartialWordMatchFilter(RequestContext context, float rate) {
        this.context = context;
        this.targetMatchName = new String[]{"PartialWordMatcher".toLowerCase()};
        this.matchFieldName = context.fuzzySubIndexFieldName;
        this.rate = rate;
        init();
    }


    public PartialWordMatchFilter(RequestContext context, String matchedFieldName, String... targetMatchName) {
        this.context = context;
        this.targetMatchName = new String[targetMatchName.length];
        for (int i = 0; i < targetMatchName.length; i++) {
            this.targetMatchName[i] = targetMatchName[i].toLowerCase();
        }
        Arrays.sort(this.targetMatchName);
        this.matchFieldName = matchedFieldName;
        init();
    }


    public PartialWordMatchFilter(RequestContext context, float rate, String matchedFieldName, String... targetMatchName) {

        this.context = context;
        this.targetMatchName = new String[targetMatchName.length];
        for (int i = 0; i < targetMatchName.length; i++) {
            this.targetMatchName[i] = targetMatchName[i].toLowerCase();
        }
        Arrays.sort(this.targetMatchName);
        this.matchFieldName = matchedFieldName;
        this.rate = rate;
        init();

    }

    public PartialWordMatchFilter(RequestContext context, float rate, String matchedFieldName) {
        this.context = context;
        this.matchFieldName = matchedFieldName;
        this.targetMatchName = new String[]{"PartialWordMatcher".toLowerCase()};
        this.rate = rate;
        init();
    }


    /**
     * Called last by every constructor, after all fields are set; its body is empty.
     */
    private void init() {


    }


    @Override
    public void doFilter() throws RuntimeException {

        String q = context.getQ();
        String aliasQ = "";

        // A non-empty queryExecutePartialWord replaces the user query as the text whose words must
        // be covered.
        if(!StringUtils.isEmpty(context.queryExecutePartialWord)){
            q = context.queryExecutePartialWord;
        }

        if(!StringUtils.isEmpty(context.queryExecutePartialWordAlias)){
            aliasQ = context.queryExecutePartialWordAlias.trim();
        }

        // One flag per query token goes into hitted, e.g. "Dark Knight" gives tokens dark and
        // knight and two flags.
        String newQs[] = q.toLowerCase().trim().split("([\\s\\p{Zs}])+");
        String newAliasQs[] = null;

        if(!StringUtils.isEmpty(aliasQ)){

            newAliasQs = aliasQ.toLowerCase().trim().split("([\\s\\p{Zs}])+");

        }

        boolean[] hitted = new boolean[newQs.length];
        Set<Integer> validHitDocIndexList = new HashSet<>();
        Set<Integer> inValidHitDocIndexList = new HashSet<>();

        SearchHits hits = context.getResponse().getHits();
        SearchHit[] hitDocs = hits.getHits();

        for (int i = 0; i < hitDocs.length; i++) {

            // Hits without a target named query are kept without any check.
            if (!hasFuzzinessQuery(hitDocs[i].getMatchedQueries())) {
                validHitDocIndexList.add(i); //非目标匹配，直接标识为有效hit
                continue;
            }

            // Flags are reset once per hit, not per fragment, so tokens found in earlier fragments
            // stay marked for later ones.
            for (int k = 0; k < hitted.length; k++) {
                hitted[k] = false;
            }

            HighlightField matchFields = hitDocs[i].getHighlightFields().get(matchFieldName);
            // Without a highlight on matchFieldName, a hit highlighted on the main index field is
            // kept and its target query names are rewritten to EntiretyMatcher; any other such hit
            // is dropped without being rechecked.
            if(matchFields==null){
                //可能是 EntiretyMatcher

                //手动判断 EntiretyMatcher
                if(hitDocs[i].getHighlightFields().get(context.KEY_MAIN_INDEX_FIELD)!=null){

                    String[] matchedQueries = hitDocs[i].getMatchedQueries();
                    for(int t=0;t < matchedQueries.length;t++){
                        if(Arrays.binarySearch(targetMatchName, matchedQueries[t].toLowerCase())>=0){
                            matchedQueries[t ] = "EntiretyMatcher";

                        }
                    }
                    // Writes the renamed list back so later stages see EntiretyMatcher instead of
                    // the target names.
                    hitDocs[i].matchedQueries(matchedQueries);

                    validHitDocIndexList.add(i);
                }



                continue;
            }

            Text[] texts = matchFields.fragments();

            boolean validHited = false;
            for (int textIndex = 0; textIndex < texts.length; textIndex++) {
                Text t = texts[textIndex];

                String s = t.toString().toLowerCase();


                String[] words = s.trim().split("([\\s\\p{Zs}])+");

                for (String hitWord : words) {

                    /**
                     * 1 提取匹配高亮字符串
                     * 2 去掉高亮标签得到原词
                     */

                    Set<String> subSet = SearchUtils.findMatchStr(hitWord, this.context.getHighlightPreTag(), this.context.getHighlightPostTag());
                    // Tags are removed with replaceAll, so they are matched as regular-expression
                    // patterns, not as literal text.
                    String word = hitWord.replaceAll(this.context.getHighlightPostTag(), "").replaceAll(this.context.getHighlightPreTag(), "");


                    for (String sub : subSet) {

                        // Compared in percent: with rate 0.33, sub "bat" in word "batman" gives 50
                        // >= 33 and counts, while "b" gives 16.7 and is ignored.
                        if ((sub.length() * 100f / word.length()) >= (rate * 100f)) {
                            // Hyphens are removed only after the length test, so they count toward
                            // the ratio but not toward the substring check.
                            sub = sub.replaceAll("-", "");

                            for (int j = 0; j < newQs.length; j++) {
                                // A sub marks every token that contains it, e.g. "bat" marks both
                                // "batman" and "batgirl".
                                if (newQs[j].indexOf(sub) != -1) {
                                    hitted[j] = true;
                                }
                            }

                            if (!StringUtils.isEmpty(newAliasQs)) {
                                for (int j = 0; j < newAliasQs.length; j++) {
                                    if (newAliasQs[j].indexOf(sub) != -1) {
                                        hitted[j] = true;
                                    }
                                }
                            }

                        }


                    }

                }

                validHited = true;
                // Runs after each fragment: any unmarked token puts the hit in the invalid set and
                // a full set of marks puts it in the valid set, so one hit can end up in both.
                for (boolean b : hitted) {
                    if (!b) {
                        validHited = false;
                        inValidHitDocIndexList.add(i);
                    }
                }


                if (validHited) {
                    validHitDocIndexList.add(i);
                }

            }




        }

        //将无法匹配的数据进行复核
        Set<Integer> validHitDocIndexFromMinimuList = tryFilterByMinimuIndexField(inValidHitDocIndexList);
        // Recovered hits join the valid set; the invalid set keeps its entries.
        validHitDocIndexList.addAll(validHitDocIndexFromMinimuList);


        // Kept hits keep their order; maxScore comes only from them and is 0 when none remain.
        SearchHit[] targetHitArray = new SearchHit[validHitDocIndexList.size()];
        int cIndex = 0;
        float maxScore = 0.0F;
        for (int i = 0; i < hitDocs.length; i++) {
            if (validHitDocIndexList.contains(i)) {
                maxScore = maxScore > hitDocs[i].getScore() ? maxScore : hitDocs[i].getScore();
                targetHitArray[cIndex] = hitDocs[i];
                cIndex++;
            }
        }

        try {
            SearchUtils.replaceHits(hits,targetHitArray);
            int invalidCount = hitDocs.length - targetHitArray.length;
            if(invalidCount > 0) {
                // The total is lowered by the count of dropped hits rather than set to the kept
                // count, and only when something was dropped.
                SearchUtils.replaceTotalHitsSize(hits,SearchUtils.getTotalHitsSize(hits)-invalidCount);
                this.increaseInvalidDocCountBy(invalidCount);//将无效数据数量累加
            }
            if (maxScore != hits.getMaxScore()) {
                SearchUtils.replaceMaxScore(hits, maxScore);
            }
        } catch (Exception nsfe) {
            throw new RuntimeException(nsfe);
        }

    }


    /**
     * True when any lowercased matched query name is found by binary search, so targetMatchName
     * must be in ascending order.
     */
    private boolean hasFuzzinessQuery(String[] matchQueries) {
        boolean retVal = false;
        for (String str : matchQueries) {
            if (Arrays.binarySearch(this.targetMatchName, str.toLowerCase()) >= 0) {
                return true;
            }
        }
        return retVal;
    }

    /**
     * 在模糊子索引字段的高亮中复核无效命中，匹配长度足够的视为有效
     */
    private Set<Integer> tryFilterByMinimuIndexField(Set<Integer> sourceIndexList) {
        Set<Integer> matchedIndexSet = new HashSet<Integer>();
        SearchHits hits = this.context.getResponse().getHits();
        SearchHit[] hitDocs = hits.getHits();
        // Query and highlighted strings go through the same steps (delPunct, hyphens and spaces
        // removed, lowercased) so their lengths are comparable.
        String compareQ = StringUtils.delPunct(this.context.getQ()).replaceAll("-", "").replaceAll(" ", "").toLowerCase();
        String compareNorm = "";
        boolean matched = false;
        for (Integer index : sourceIndexList) {
            // Reads the context's fuzzy sub-index field whatever matchFieldName is; a hit without
            // that highlight stays invalid.
            HighlightField matchFields = hitDocs[index].getHighlightFields().get(this.context.fuzzySubIndexFieldName);
            matched = false;
            if (matchFields == null) {
                continue;
            } else {
                if (matchFields.fragments() != null && matchFields.fragments().length > 0) {
                    Text[] texts = matchFields.fragments();
                    for (Text t : texts) {
                        Set<String> matchedStrList = SearchUtils.findMatchStr(t.string(), this.context.getHighlightPreTag(), this.context.getHighlightPostTag());
                        for (String s : matchedStrList) {
                            compareNorm = StringUtils.delPunct(s).replaceAll("-", "").replaceAll(" ", "").toLowerCase();
                            // Strictly above 0.66: if the normalized query has 8 characters, a
                            // normalized match of 6 gives 0.75 and recovers the hit, while one of
                            // 5 gives 0.625 and does not.
                            if (((compareNorm.length() * 1f) / (compareQ.length() * 1f)) > 0.66f) {
                                matched = true;
                                break;
                            }
                        }
                        if (matched) {
                            break;
                        }
                    }
                }
            }

            if (matched) {
                matchedIndexSet.add(index);
            }
        }
        return matchedIndexSet;
    }

}
