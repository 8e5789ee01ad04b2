/*
 * Shared state and helpers for compensators: a name, the bound request context with its trimmed
 * query, filter and ranker lists, and pairs of query sentence names and matched field names.
 * Subclasses record pairs with saveSentenceMatchFieldName and later merge them into the context
 * with saveQuerySentenceMatchedFieldNameMapToContext. ranker sorts rankers into inline and post
 * lists by type.
 */
package com.jalvonor.common.search.engine.compensator;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.CompensatorConfig;
import com.jalvonor.common.search.engine.filter.PostFilter;
import com.jalvonor.common.search.engine.ranker.AbstractInlineScoreRanker;
import com.jalvonor.common.search.engine.ranker.AbstractPostScoreRanker;
import com.jalvonor.common.search.engine.ranker.ScoreRanker;
import com.jalvonor.common.search.engine.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.keyvalue.DefaultKeyValue;

/**
 * 补偿器抽象基类
 */
public abstract class AbstractCompensator implements Compensator {
    protected String compensateName = "";

    protected String matchFieldName;
    protected RequestContext context;
    protected boolean inited = false;
    protected String q;
    protected CompensatorConfig compensaterConfig;
    protected List<PostFilter> postFilterList = new ArrayList<>();
    protected List<AbstractPostScoreRanker> postRankerList = new ArrayList<>();
    /**
     * Filled by ranker() with rankers that are AbstractInlineScoreRanker instances; post rankers
     * go to postRankerList.
     */
    protected List<AbstractInlineScoreRanker> inLineRankList = new ArrayList<>();

    /**
     * Each entry pairs a sentence name (key) with a Set of field names (value); one name may
     * appear in several entries until they are merged.
     */
    protected List<DefaultKeyValue> querySentenceMatchedFieldNamePairsList = new ArrayList<>();


    @Override
    public Compensator name(String name) {
        this.compensateName = name;
        return this;
    }

    /**
     * Does nothing here; subclasses may override it to read settings from the config.
     */
    public void prepareByConfig(CompensatorConfig compensaterConfig) {

    }

    /**
     * Binds only the first context given. Later calls keep the existing one, and so do all calls
     * once inited is true. context.getQ() must not be null, or trim() throws a
     * NullPointerException.
     */
    public void setContext(RequestContext context) {
        if (this.inited) {
            return;
        }
        if (this.context == null) {
            this.context = context;
            this.q = context.getQ().trim();
        }

    }

    @Override
    public String getName() {
        return compensateName;
    }

    /**
     * Merges entries by name before writing them to the context. For example, ("a",{x}),
     * ("a",{y}), ("b",{z}) become a→{x,y} and b→{z}. The first set seen for a name is reused and
     * has later sets added into it, so that set inside the pair list is changed too.
     */
    protected void saveQuerySentenceMatchedFieldNameMapToContext() {
        Map<String, Set<String>> querySentenceMatchedFieldNameMap = new HashMap<>();
        for (DefaultKeyValue matchedFieldKv : querySentenceMatchedFieldNamePairsList) {
            String matchedName = matchedFieldKv.getKey().toString();
            Set<String> matchedFieldNameList = (Set<String>) matchedFieldKv.getValue();
            Set<String> savedMatchedFieldName = querySentenceMatchedFieldNameMap.get(matchedName);
            if (savedMatchedFieldName != null)
                savedMatchedFieldName.addAll(matchedFieldNameList);
            else
                querySentenceMatchedFieldNameMap.put(matchedName, matchedFieldNameList);
        }
        for (Map.Entry<String, Set<String>> querySentenceMatchedFieldNameEntry : querySentenceMatchedFieldNameMap.entrySet()) {
            context.putQuerySentenceMatchedFieldNamesMap(querySentenceMatchedFieldNameEntry.getKey(), querySentenceMatchedFieldNameEntry.getValue());
        }
    }

    /**
     * The field names are copied into a HashSet, so duplicates collapse; nothing reaches the
     * context until the save method runs.
     */
    protected void saveSentenceMatchFieldName(String sentenceMatchName, String... fieldNames) {
        DefaultKeyValue defaultKeyValue = new DefaultKeyValue(sentenceMatchName, new HashSet<>(CollectionUtils.arrayToList(fieldNames)));
        querySentenceMatchedFieldNamePairsList.add(defaultKeyValue);
    }

    @Override
    public Compensator ranker(ScoreRanker ranker) {
        // A ranker of neither type is dropped silently, yet the call still returns this for
        // chaining.
        if (ranker instanceof AbstractInlineScoreRanker)
            inLineRankList.add((AbstractInlineScoreRanker) ranker);
        else if (ranker instanceof AbstractPostScoreRanker)
            postRankerList.add((AbstractPostScoreRanker) ranker);
        return this;
    }

}
