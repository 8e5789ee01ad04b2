/*
 * Works on a finished search response, checking hits that matched one of the target named queries.
 * Such a hit is dropped unless one of its matchFieldName values comes close enough to the query in
 * word count or length, and at most maxMatched of these hits are kept. Hits without a target query
 * always stay. The kept hits replace the response's hit array, total and max score through
 * SearchUtils, and titles rejected along the way are added to the invalid document count.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.util.SearchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class MissingMatchFilter extends AbstractSimilarityFilter {


    /**
     * Lowercased named-query names looked up with Arrays.binarySearch, so the constructors sort
     * them into ascending order; the one-element default trivially is.
     */
    private String[] targetMatchName;

    private int maxMatched = 10;

    public MissingMatchFilter(RequestContext context) {
        this.context = context;
        this.targetMatchName = new String[]{"MissingWordMatcher".toLowerCase()};
        this.matchFieldName = context.KEY_MAIN_INDEX_FIELD;
    }

    public MissingMatchFilter(RequestContext context, String matchFieldName) {
        this.context = context;
        this.targetMatchName = new String[]{"MissingWordMatcher".toLowerCase()};
        this.matchFieldName = matchFieldName;
    }


    /**
     * A single String argument binds to the (context, matchFieldName) constructor, since Java
     * prefers fixed arity over varargs, so one target name alone needs an explicit array.
     */
    public MissingMatchFilter(RequestContext context, String... targetMatchName) {
        this.context = context;
        this.targetMatchName = new String[targetMatchName.length];
        for (int i = 0; i < targetMatchName.length; i++) {
            this.targetMatchName[i] = targetMatchName[i].toLowerCase();
        }
        Arrays.sort(this.targetMatchName);

        this.matchFieldName = context.KEY_MAIN_INDEX_FIELD;
    }


    public MissingMatchFilter(RequestContext context, String matchFieldName, String... targetMatchName) {
        this.context = context;
        this.matchFieldName = matchFieldName;
        this.targetMatchName = new String[targetMatchName.length];
        for (int i = 0; i < targetMatchName.length; i++) {
            this.targetMatchName[i] = targetMatchName[i].toLowerCase();
        }
        Arrays.sort(this.targetMatchName);
    }


    @Override
    public void doFilter() throws RuntimeException {

        SearchHits hits = context.getResponse().getHits();
        SearchHit[] hitDocs = hits.getHits();

        String q = context.getQ().trim();
        // Splits on runs of whitespace or Unicode space separators, e.g. "the dark knight" gives
        // 3; an empty query still yields 1.
        int qWordCount = q.split("([\\s\\p{Zs}])+").length;

        int abandonedCount = 0;

        Set<Integer> validHitDocIndex = new HashSet<>();

        int matchCount = 0;//已匹配的个数

        for (int j = 0; j < hitDocs.length; j++) {
            if (!isMissingMatchOnly(hitDocs[j].getMatchedQueries())) {
                validHitDocIndex.add(j); //非目标匹配，直接标识为有效hit
                continue;
            }

            //已达到最大匹配数，跳过目标匹配
            if (matchCount >= maxMatched)
                continue;

            // The source value must be a list of strings; a document without this field gives null
            // and the loop below throws.
            List<String> titleList = (ArrayList<String>) hitDocs[j].getSourceAsMap().get(matchFieldName);


            for (String title : titleList) {
                if (matchCount >= maxMatched)
                    break;

                int matchTargetWordCount = title.trim().split("([\\s\\p{Zs}])+").length;
                // A title passes with at least as many words as the query, otherwise only if it is
                // longer than 0.75 of the query in characters, e.g. "dark knight" (11) against
                // "the dark knight" (15) gives 0.73 and is abandoned.
                if (matchTargetWordCount >= qWordCount) {
                    validHitDocIndex.add(j);
                    matchCount++;
                    break;
                }

                if (title.length() * 1.0F / (q.length() * 1.0F) > 0.75F) {
                    validHitDocIndex.add(j);
                    matchCount++;
                    break;
                }

                // Counted per rejected title, so a hit with three failing titles adds 3, even if a
                // later title keeps it.
                abandonedCount++;
            }

        }

        // Kept hits stay in their original order; maxScore is taken only over them and is 0 when
        // none remain.
        SearchHit[] targetHitArray = new SearchHit[validHitDocIndex.size()];
        int cIndex = 0;
        float maxScore = 0.0F;
        for (int i = 0; i < hitDocs.length; i++) {
            if (validHitDocIndex.contains(i)) {
                maxScore = maxScore > hitDocs[i].getScore() ? maxScore : hitDocs[i].getScore();
                targetHitArray[cIndex] = hitDocs[i];
                cIndex++;
            }
        }


        try {
            SearchUtils.replaceHits(hits, targetHitArray);
            // The total becomes the kept count itself, replacing the engine's original total.
            SearchUtils.replaceTotalHitsSize(hits, targetHitArray.length);
            if (maxScore != hits.getMaxScore()) {
                SearchUtils.replaceMaxScore(hits, maxScore);
            }
        } catch (Exception nsfe) {
            throw new RuntimeException(nsfe);
        }
        // Once the cap is reached, the abandoned titles are not added to the invalid count.
        if (matchCount < maxMatched) {
            this.increaseInvalidDocCountBy(abandonedCount);//将无效数据数量累加
        }
    }

    @Override
    public String getFilterFieldName() {
        return matchFieldName;
    }

    /**
     * True as soon as any matched query is a target name, even if other queries matched too.
     */
    private boolean isMissingMatchOnly(String[] matchQueries) {
        boolean retVal = false;
        for (String str : matchQueries) {
            if (Arrays.binarySearch(this.targetMatchName, str.toLowerCase()) >= 0) {
                return true;
            }
        }
        return retVal;
    }


    /**
     * Merges what SearchUtils.findMatchStr extracts from each fragment with the context's
     * highlight tags into one set, so repeats collapse.
     */
    private Set<String> tryMatchedWord(Text[] matchTextList, String[] newQs) {
        Set<String> matchedWord = new HashSet<>();

        for (Text t : matchTextList) {

            Set<String> matchedWordSet = SearchUtils.findMatchStr(t.toString(), context.getHighlightPreTag(), context.getHighlightPostTag());

            matchedWord.addAll(matchedWordSet);
        }

        return matchedWord;
    }

}
