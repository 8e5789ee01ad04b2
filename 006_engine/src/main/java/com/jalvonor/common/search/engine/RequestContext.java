/*
 * Holds the state of one search request. The rebuilt and raw query text, the target index, the
 * paging window and the Elasticsearch client are fixed at construction. The constructor rejects
 * windows past 10,000 hits and then derives the sub-field names from the main field name. While
 * the request runs, analyzers and matchers record what they matched in shared maps, and the
 * response, predictions and highlight settings are stored on the same object. The two attribute
 * maps are concurrent maps, while the field-name maps are plain HashMaps.
 */
package com.jalvonor.common.search.engine;

import com.jalvonor.common.search.engine.facade.config.HighlightConfig;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.zsymspell.SymSpell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;

public class RequestContext implements Serializable, Cloneable {

    /**
     * This and the next two suffixes are joined to the main field name with a dot in postConstruct
     * to build the sub-field names.
     */
    public static final String FUZZY_SUBINDEX_FIELD_SHORT_NAME = "word_letters";
    public static final String MININUM_SUBINDEX_FIELD_SHORT_NAME = "all_letters";
    public static final String WORD_SUBINDEX_FIELD_SHORT_NAME = "cut_word";

    /**
     * The constructor always overwrites this through postConstruct, so the "title" defaults here
     * and below only hold until construction finishes.
     */
    public String KEY_MAIN_INDEX_FIELD = "title";
    public String wordAnalyzerName;
    /**
     * For a main field "name", postConstruct sets this to "name.word_letters".
     */
    public String fuzzySubIndexFieldName = "title.word_letters";
    public String minimumSubIndexFieldName = "title.all_letters";
    public String wordSubIndexFieldName = "title.cut_word";
    public int invalidDocCount = 0;
    public String queryExecutePartialWord = "";
    public String queryExecutePartialWordAlias = "";
    public String queryExecuteExtraWordAlias = "";
    private boolean fuzziness = false;
    /**
     * Holds the output of SearchUtils.rebuildQ, while originalQ keeps the text exactly as passed
     * in.
     */
    private final String q;
    private String originalQ;
    private SearchResponse response;

    private final String indexName;
    private int fromIndex = 0;
    private int size = 200;
    /**
     * Starts empty and only grows through putMarks; getMarks hands out this same list.
     */
    private List<String> marks = new ArrayList<>();
    private String highlightPostTag = "</em>";
    private String highlightPreTag = "<em>";
    private String mainIndexFieldName = "title";
    /**
     * 各个分词器如果返回了特殊字段，可以放到这个里面进行共享
     */
    private final Map<String, String> attributeMap = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null keys and values, so putAttribute or putNumAttr with a null
     * key or value throws NullPointerException.
     */
    private final Map<String, Number> numberAttributeMap = new ConcurrentHashMap<>();
    /**
     * Unlike the two attribute maps above, this map and the field-name maps below are plain
     * HashMaps.
     */
    private final Map<String, String> machterMatcheFieldNameMap = new HashMap<>();
    private final Map<String, List<String>> machterMultiMatcheFieldNameMap = new HashMap<>();
    /**
     * 不同分词器/ 预处理阶段所有的mark对应的mapping 字段
     */
    private final Map<String, List<String>> queryMatcherMatchedFieldNameMap = new HashMap<>();
    /**
     * 所有子句匹配到的字段
     */
    private final Map<String, Set<String>> querySentenceMatchedFieldNamesMap = new HashMap<>();

    private final RestHighLevelClient restHighLevelClient;
    private List<HighlightConfig.HighlightItemConfig> highlightItemConfigList;
    private String defaultHighlightType = "unified";
    private String highlightExtFieldNameSuffix;
    private SearchEngineConfig bizSysConfig;
    private List<SymSpell.SuggestItem> predictions;
    private long predictTookMillis;

    public RequestContext(String q, String indexName, String mainIndexFieldName, RestHighLevelClient restHighLevelClient, int fromIndex, int size) {
        // The window check runs before any field is set. For example, fromIndex 9,900 with size
        // 200 reaches 10,100 and throws, while 9,800 with 200 reaches exactly 10,000 and passes.
        if (fromIndex + size > 10_000) {
            throw new RuntimeException("ResultSet are too large  ");
        }
        originalQ = q;
        this.q = SearchUtils.rebuildQ(q);
        this.indexName = indexName;
        this.restHighLevelClient = restHighLevelClient;
        this.mainIndexFieldName = mainIndexFieldName;
        this.fromIndex = fromIndex;
        this.size = size;
        // This must run after mainIndexFieldName is assigned, because every derived name is built
        // from it. A null main field name would produce "null.word_letters" and so on.
        postConstruct();
    }

    private void postConstruct() {
        KEY_MAIN_INDEX_FIELD = this.mainIndexFieldName;
        this.fuzzySubIndexFieldName = mainIndexFieldName + "." + FUZZY_SUBINDEX_FIELD_SHORT_NAME;
        this.minimumSubIndexFieldName = mainIndexFieldName + "." + MININUM_SUBINDEX_FIELD_SHORT_NAME;
        this.wordSubIndexFieldName = mainIndexFieldName + "." + WORD_SUBINDEX_FIELD_SHORT_NAME;
        // The analyzer name is fixed here and does not come from any constructor argument.
        this.wordAnalyzerName = "cutsomeword";
    }

    /**
     * Returns the live map, so changes made by callers change this context's state.
     */
    public Map<String, Set<String>> getQuerySentenceMatchedFieldNamesMap() {
        return querySentenceMatchedFieldNamesMap;
    }

    /**
     * A second put for the same sentence name replaces the earlier set rather than merging with
     * it.
     */
    public void putQuerySentenceMatchedFieldNamesMap(String querySentenceName, Set<String> matchedFieldNames) {
        querySentenceMatchedFieldNamesMap.put(querySentenceName, matchedFieldNames);
    }

    public String getDefaultHighlightType() {
        return defaultHighlightType;
    }

    public void setDefaultHighlightType(String defaultHighlightType) {
        this.defaultHighlightType = defaultHighlightType;
    }

    public String getHighlightPostTag() {
        return highlightPostTag;
    }

    public void setHighlightPostTag(String highlightPostTag) {
        this.highlightPostTag = highlightPostTag;
    }

    public String getHighlightPreTag() {
        return highlightPreTag;
    }

    public void setHighlightPreTag(String highlightPreTag) {
        this.highlightPreTag = highlightPreTag;
    }

    public void putAttribute(String key, String value) {
        this.attributeMap.put(key, value);
    }

    public void putNumAttr(String key, Number num) {
        this.numberAttributeMap.put(key, num);
    }

    public Number getNumAttr(String key) {
        return this.numberAttributeMap.get(key);
    }

    public String getAttribute(String key) {
        return this.attributeMap.get(key);
    }

    public Map<String, List<String>> getQueryMatcherMatchedFieldNameMap() {
        return queryMatcherMatchedFieldNameMap;
    }

    /**
     * Replaces any list already stored for the matcher name;
     * saveMultiMatcheNameandMatcheFieldNamePair is the variant that appends.
     */
    public void putQueryMatcherMatchedFieldNameMap(String matcherName, List<String> matchedFieldNameList) {
        queryMatcherMatchedFieldNameMap.put(matcherName, matchedFieldNameList);
    }

    public String indexName() {
        return indexName;
    }

    public RestHighLevelClient getRestHighLevelClient() {
        return restHighLevelClient;
    }

    public String getQ() {
        return q;
    }

    public int fromIndex() {
        return fromIndex;
    }

    public int size() {
        return size;
    }

    public void saveResponse(SearchResponse response) {
        this.response = response;
    }

    public SearchResponse getResponse() {
        return response;
    }

    /**
     * One field name per matcher name, so the last call for a name wins.
     */
    public void saveMatcheNameandMatcheFieldNamePair(String matcheName, String matcheFieldName) {
        machterMatcheFieldNameMap.put(matcheName, matcheFieldName);
    }

    public void saveMultiMatcheNameandMatcheFieldNamePair(String matcheName, List<String> matcheFieldName) {
        // If a non-empty list is already stored, the new names are appended to it and duplicates
        // are kept. Storing ["a"] and then ["a","b"] yields ["a","a","b"].
        if (!CollectionUtils.isEmpty(machterMultiMatcheFieldNameMap.get(matcheName))) {
            List<String> list = machterMultiMatcheFieldNameMap.get(matcheName);
            list.addAll(matcheFieldName);
            machterMultiMatcheFieldNameMap.put(matcheName, list);
        } else {
            // The first list is copied into a new ArrayList, so later appends do not change the
            // caller's list.
            machterMultiMatcheFieldNameMap.put(matcheName, new ArrayList<>(matcheFieldName));
        }
    }

    public List<String> getMarks() {
        return marks;
    }

    /**
     * Appends to the accumulated marks and never clears them; passing null makes ArrayList.addAll
     * throw NullPointerException.
     */
    public void putMarks(List<String> marks) {
        this.marks.addAll(marks);
    }

    public SearchEngineConfig getBizSysConfig() {
        return bizSysConfig;
    }

    public void setBizSysConfig(final SearchEngineConfig bizSysConfig) {
        this.bizSysConfig = bizSysConfig;
    }

    /**
     * Object.clone makes a shallow copy, so a clone shares its maps, marks list, response and
     * client with the original.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public List<HighlightConfig.HighlightItemConfig> getHighlightItemConfigList() {
        return highlightItemConfigList;
    }

    public void setHighLightItemConfigList(List<HighlightConfig.HighlightItemConfig> highLightItemConfigList) {
        this.highlightItemConfigList = highLightItemConfigList;
    }

    public String getHighlightExtFieldNameSuffix() {
        return highlightExtFieldNameSuffix;
    }

    public void setHighlightExtFieldNameSuffix(String highlightExtFieldNameSuffix) {
        this.highlightExtFieldNameSuffix = highlightExtFieldNameSuffix;
    }

    public boolean isEnableFuzziness() {
        return this.fuzziness;
    }

    /**
     * Fuzziness starts off and changes only through this method and disableFuzziness.
     */
    public void enableFuzziness() {
        this.fuzziness = true;
    }

    public void disableFuzziness() {
        this.fuzziness = false;
    }

    public List<SymSpell.SuggestItem> getPredictions() {
        return predictions;
    }

    /**
     * Stays null until set, since the field has no initializer.
     */
    public void setPredictions(List<SymSpell.SuggestItem> predictions) {
        this.predictions = predictions;
    }

    public long getPredictTookMillis() {
        return predictTookMillis;
    }

    public void setPredictTookMillis(long predictTookMillis) {
        this.predictTookMillis = predictTookMillis;
    }
}
