/*
 * Builds a recall query for long titles that tolerates missing words: for a query of at least four
 * words it lists every in-order combination of a fixed number of its words and matches each
 * combination as a loose phrase. assembly must run before buildBase, since it fills termList from
 * the request query through cutSomeWords and prepareToken. buildBase then turns up to 18 of those
 * terms into named should clauses, one of which must match. cutWordLimitsParamsMap sets how many
 * words each combination keeps; it is keyed by the word count as a string, and prepareByConfig can
 * extend it. init registers the matcher name and field with the RequestContext, and after that the
 * field and analyzer setters have no effect.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.MatcherConfig;
import com.jalvonor.common.search.engine.facade.config.MatcherParams;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * 缺词匹配.
 * <p>1.如果主标题词数小于4，则直接放弃.</p>
 * <p>2.主标题词数大于等于4，进行词组合划分，不同的词个数决定每个组合保留的词个数不一样.</p>
 * <p>3.划分情况如下：4:3 5:3 6:4 7:4 8:5 其余词数取配置中的最大值.</p>
 * <p>4.然后使用全文匹配(matchPhrase)去召回</p>
 */
public class MissingWordMatcher extends AbstractFuzzyMatcher {

    //默认的匹配主标题会丢一个词的百分比
    public static final float DEFAULT_LOST_WORD_LIMIT_RATE = 0.35f;
    //默认的匹配主标题会丢字符词的百分比
    public static final float DEFAULT_LOST_CHAR_LIMIT_RATE = 0.4f;

    public static final String DEFAULT_MATCH_NAME = "MissingWordMatcher";

    //每一个term支持的匹配主词丢失字符的百分比
    private float lostCharLimitRate;

    //每一个term支持的匹配主标题丢失词的百分比
    private float lostWordLimitRate;

    //丢词后组装出的待匹配term
    private List<Term> termList = new ArrayList<>();

    //主词的丢词限量，key代表主词词数，value代表每个组合保留的词个数
    private LinkedHashMap<String, Integer> cutWordLimitsParamsMap = new LinkedHashMap<>();

    //遍历过程中为每一个句子生成检索名称的计数器
    private AtomicInteger matchsentenceCount;

    //常见的不参与检索的单词
    private String[] notSearchNormWord = {"on", "the", "a", "an", "in"};

    //用于记录匹配过程中使用到的字段名称信息
    private Set<String> queryUsedFieldNameSet = new HashSet<String>();

    /**
     * Caps how many combinations buildBase turns into clauses. Combinations come out ordered by
     * the positions of their words, so ten words kept five at a time give 252 combinations; buildBase
     * takes 18 of them spread evenly over that order, so each word is left out by some clause.
     */
    private static final int LONG_TERM_TOKEN_MAX_TERM_LIMIT = 18;
    //主词只取前10个词
    private static final int LONG_TERM_TOKEN_MAX_WORD_LIMIT = 10;

    /**
     * Fills only the keep-count table and the counter. It leaves q and context unset and does not
     * call init.
     */
    public MissingWordMatcher() {
        this.matchName = DEFAULT_MATCH_NAME;
        // Maps word count to words kept per combination. Four words keep 3, giving 4 combinations;
        // six keep 4, giving 15; eight keep 5, giving 56. Counts not listed here fall back to the
        // largest value in the table.
        cutWordLimitsParamsMap.put("4", 3);
        cutWordLimitsParamsMap.put("5", 3);
        cutWordLimitsParamsMap.put("6", 4);
        cutWordLimitsParamsMap.put("7", 4);
        cutWordLimitsParamsMap.put("8", 5);

        this.matchsentenceCount = new AtomicInteger(0);

    }

    public MissingWordMatcher(RequestContext context) {
        this.matchName = DEFAULT_MATCH_NAME;
        cutWordLimitsParamsMap.put("4", 3);
        cutWordLimitsParamsMap.put("5", 3);
        cutWordLimitsParamsMap.put("6", 4);
        cutWordLimitsParamsMap.put("7", 4);
        cutWordLimitsParamsMap.put("8", 5);
        this.matchsentenceCount = new AtomicInteger(0);

        // Trimmed here, but assembly reads context.getQ() again without trimming.
        this.q = context.getQ().trim();
        this.context = context;
        // This field is only registered with the context by init; assembly always matches on
        // context.wordSubIndexFieldName.
        this.matchFieldName = context.wordSubIndexFieldName;
        this.init();
    }

    public MissingWordMatcher(RequestContext context, String matchFieldName) {
        this.matchName = DEFAULT_MATCH_NAME;
        cutWordLimitsParamsMap.put("4", 3);
        cutWordLimitsParamsMap.put("5", 3);
        cutWordLimitsParamsMap.put("6", 4);
        cutWordLimitsParamsMap.put("7", 4);
        cutWordLimitsParamsMap.put("8", 5);
        this.matchsentenceCount = new AtomicInteger(0);

        this.q = context.getQ().trim();
        this.context = context;
        this.matchFieldName = matchFieldName;
        this.init();
    }

    public MissingWordMatcher(String analyzerName, RequestContext context) {
        this.matchName = DEFAULT_MATCH_NAME;

        cutWordLimitsParamsMap.put("4", 3);
        cutWordLimitsParamsMap.put("5", 3);
        cutWordLimitsParamsMap.put("6", 4);
        cutWordLimitsParamsMap.put("7", 4);
        cutWordLimitsParamsMap.put("8", 5);
        this.matchsentenceCount = new AtomicInteger(0);
        this.q = context.getQ().trim();
        this.analyzerName = analyzerName;

        this.context = context;
        this.init();
    }

    public MissingWordMatcher(String analyzerName, RequestContext context,
                              String matchFieldName) {
        this.matchName = DEFAULT_MATCH_NAME;

        cutWordLimitsParamsMap.put("4", 3);
        cutWordLimitsParamsMap.put("5", 3);
        cutWordLimitsParamsMap.put("6", 4);
        cutWordLimitsParamsMap.put("7", 4);
        cutWordLimitsParamsMap.put("8", 5);
        this.matchsentenceCount = new AtomicInteger(0);
        this.q = context.getQ().trim();
        this.analyzerName = analyzerName;
        this.context = context;

        this.matchFieldName = matchFieldName;
        this.init();
    }

    public MissingWordMatcher(String analyzerName, RequestContext context,
                              float lostCharLimitRate, float lostWordLimitRate) {
        this.matchName = DEFAULT_MATCH_NAME;

        cutWordLimitsParamsMap.put("4", 3);
        cutWordLimitsParamsMap.put("5", 3);
        cutWordLimitsParamsMap.put("6", 4);
        cutWordLimitsParamsMap.put("7", 4);
        cutWordLimitsParamsMap.put("8", 5);
        this.matchsentenceCount = new AtomicInteger(0);
        this.q = context.getQ().trim();
        this.analyzerName = analyzerName;
        this.context = context;

        this.lostCharLimitRate = lostCharLimitRate;
        this.lostWordLimitRate = lostWordLimitRate;

        this.matchFieldName = context.wordSubIndexFieldName;
        this.init();
    }

    /**
     * Registers the matcher name with its field in the context and marks the matcher initialized.
     * prepareByConfig calls it again at its end, so a configured name is registered as well.
     */
    private void init() {
        this.context.saveMatcheNameandMatcheFieldNamePair(matchName, matchFieldName);
        this.inited = true;
    }

    /**
     * Has no effect once init has run. Every constructor that takes a RequestContext runs init, so
     * on those instances the field passed in from prepareByConfig is not applied.
     */
    public void setMatchFieldName(String matchFieldName) {
        if (inited) {
            return;
        }
        this.matchFieldName = matchFieldName;
    }

    /**
     * Same guard as setMatchFieldName: the analyzer is fixed once init has run.
     */
    void setAnalyzerName(String analyzerName) {
        if (inited) {
            return;
        }
        this.analyzerName = analyzerName;
    }

    @Override
    public Matcher.MATCHER_TYPE getMatcherType() {
        return Matcher.MATCHER_TYPE.MISSING_WORD;
    }

    @Override
    public MissingWordMatcher assembly() {
        // Cleared first so that repeated assembly calls do not stack terms from earlier queries.
        termList.clear();
        q = context.getQ();
        //开始丢词
        int fromIndex = 0;
        // An empty result, for queries under four words, leaves termList empty, and buildBase then
        // returns null.
        List<List<WordToken>> mainWordTokenLists = cutSomeWords(q);
        List<WordToken> finnalTokenList = new ArrayList<>();
        int index = 0;
        for (List<WordToken> item : mainWordTokenLists) {
            //组装WordToken
            StringBuffer buffer = new StringBuffer();
            // Every word is followed by a space, so [star, wars, clone] becomes "star wars clone
            // ", which is trimmed below. The index passed to WordToken stays 0 for every
            // combination.
            for (WordToken token : item) {
                buffer.append(token.getToken()).append(" ");
            }
            finnalTokenList.add(new WordToken(buffer.toString(), index, true));
        }
        //构建Term对象
        List<Term> terms = new ArrayList<>();
        // Each joined combination is trimmed and cut by SearchUtils.takeStrByPrefixLimit to
        // MATCHER_FUZZY_TERM_LETTER_LIMIT before it becomes a Term.
        for (WordToken t : finnalTokenList) {
            //截取前n个字进行召回
            Term term = new Term(SearchUtils.takeStrByPrefixLimit(t.getToken().trim(), MATCHER_FUZZY_TERM_LETTER_LIMIT));
            //使用分词子字段进行匹配
            term.setMatchedFieldName(context.wordSubIndexFieldName);
            if (!StringUtils.isEmpty(analyzerName)) {
                term.setAnalyzer(analyzerName);
            }
            terms.add(term);
        }
        //添加到集合中
        this.termList.addAll(terms);
        return this;
    }

    @Override
    public QueryBuilder buildBase() {
        // Resetting the counter makes clause names restart at check_missingWord_0 on every build,
        // so they line up with what saveSentenceMatchFieldName records for this build.
        this.matchsentenceCount = new AtomicInteger(0);
        // Same split as cutSomeWords. Hyphens become spaces, and runs of whitespace, including
        // Unicode space separators, divide words, so "spider-man far from home" counts as five
        // words.
        String[] qs = q.replaceAll("-", " ").trim().split("([\\s\\p{Zs}])+");
        if (qs.length < 4) {
            return null;
        }
        // Both guards return null rather than an empty bool query, so the caller gets no clause
        // when the query is too short or assembly has not run.
        if (CollectionUtils.isEmpty(termList)) {
            return null;
        }
        BoolQueryBuilder mainQuery = QueryBuilders.boolQuery();
        String sentenceQueryName = "";
        for (int index = 0; index < termList.size() && index < LONG_TERM_TOKEN_MAX_TERM_LIMIT; index++) {
            Term term = termList.get(index * termList.size() / Math.min(termList.size(), LONG_TERM_TOKEN_MAX_TERM_LIMIT));
            Set<String> querySentenceFieldNames = new HashSet<String>();
            //最后一个词长度不小于4时，单独拿出来模糊匹配
            String[] words = term.getTermStr().split("([\\s\\p{Zs}])+");
            String phraseMatchKeyword = term.getTermStr();
            String fuzzyMatchKeyword = "";
            // A last word of four or more characters is taken out of the phrase and matched alone
            // with auto fuzziness, and both parts are required. For example, "lord rings return
            // king" gives the phrase "lord rings return " plus fuzzy "king", while a last word
            // like "the" keeps the whole string as the phrase.
            if (words[words.length - 1].length() >= 4) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < words.length - 1; i++) {
                    buffer.append(words[i]).append(" ");
                }
                phraseMatchKeyword = buffer.toString();
                fuzzyMatchKeyword = words[words.length - 1];
            }
            MatchPhraseQueryBuilder phraseQueryBuilder = QueryBuilders.matchPhraseQuery(term.getMatchedFieldName(),
                    phraseMatchKeyword);
            queryUsedFieldNameSet.add(term.getMatchedFieldName());
            querySentenceFieldNames.add(term.getMatchedFieldName());
            if (!StringUtils.isEmpty(term.getAnalyzer())) {
                phraseQueryBuilder.analyzer(term.getAnalyzer());
            }
            // A slop of 20 lets the kept words stand far apart in the title, so a combination
            // still matches titles that contain the dropped words between them.
            phraseQueryBuilder.slop(20);
            QueryBuilder termBuilder = phraseQueryBuilder;
            if (!StringUtils.isEmpty(fuzzyMatchKeyword)) {
                // The fuzzy word is lowercased and analyzed with the whitespace analyzer, so it is
                // compared as a single token and not through the term's own analyzer.
                QueryBuilder fuzzyQuery = QueryBuilders.matchQuery(
                        term.getMatchedFieldName(), fuzzyMatchKeyword.toLowerCase())
                        .fuzziness("auto").analyzer("whitespace");
                // 记录匹配查询中使用了哪个字段进行匹配.
                querySentenceFieldNames.add(term.getMatchedFieldName());
                termBuilder = QueryBuilders.boolQuery().must(fuzzyQuery)
                        .must(phraseQueryBuilder);
            }
            // Each clause gets its own name so that a hit can be traced back to the combination
            // and field that matched.
            sentenceQueryName = getSentenceQueryName();
            //记录匹配查询中使用了哪个字段进行匹配.
            saveSentenceMatchFieldName(sentenceQueryName, term.getMatchedFieldName());
            mainQuery.should(termBuilder.queryName(sentenceQueryName));
        }
        //minimum_should_match 配置
        if (mainQuery != null) {
            // At least one combination has to match, and globalBoost scales the whole query.
            mainQuery.minimumShouldMatch(1).boost(globalBoost);
        }
        //save总的匹配fieldName 用于分析
        saveQuerySentenceMatchedFieldNameMapToContext();
        //需要在上下文中记录匹配项中使用到的字段名称
        context.putQueryMatcherMatchedFieldNameMap(matchName, CollectionUtils.arrayToList(queryUsedFieldNameSet.toArray()));
        return mainQuery;
    }

    /**
     * 尝试对第一级分割的字符串进行再次分割
     *
     * @param q
     */
    private List<List<WordToken>> cutSomeWords(String q) {
        // The word count is taken before the ten-word limit. A 12-word title therefore looks up
        // key "12", misses it, and uses the table maximum (5 by default) over its first ten words.
        String[] qs = q.replaceAll("-", " ").trim().split("([\\s\\p{Zs}])+");
        if (qs.length < 4) {
            return new ArrayList<>();
        }
        Integer cutWordsCount = cutWordLimitsParamsMap.get(qs.length + "");
        if (cutWordsCount == null) {
            //Map 的容器肯定不为空，所以这里肯定有一个高的，勿担心为空值
            cutWordsCount = 0;
            // The scan for the largest value relies on the table never being empty, and every
            // constructor fills it.
            for (Integer value : cutWordLimitsParamsMap.values()) {
                if (cutWordsCount < value) {
                    cutWordsCount = value;
                }
            }
        }

        //只要前n个词
        qs = Arrays.stream(qs).limit(LONG_TERM_TOKEN_MAX_WORD_LIMIT).toArray(String[]::new);

        return prepareToken(qs, 0, cutWordsCount);

    }

    /**
     * @param sourceWords     需要被切割的字符串数组
     * @param fromIndex       开始切割的位置
     * @param wantCutWordCount 每个组合保留的词个数
     * @return 返回组合切词结果
     */
    public static List<List<WordToken>> prepareToken(String[] sourceWords, int fromIndex, int wantCutWordCount) {
        //本级组装出的所有词组合
        List<List<WordToken>> currentToken = new ArrayList<>();
        //可以做切割的最大下标
        for (int index = fromIndex; index < sourceWords.length - wantCutWordCount + 1; index++) {
            List<List<WordToken>> curToken = new ArrayList<>();
            // For each start position that still leaves room for the remaining words, the word at
            // that position is prepended to every combination of wantCutWordCount - 1 words taken
            // after it. For [a,b,c,d] with 3 this gives [a,b,c], [a,b,d], [a,c,d] and [b,c,d],
            // which is every C(n,k) combination in positional order. It gives none when k exceeds
            // the words left.
            if (wantCutWordCount > 1) {
                List<List<WordToken>> subList = prepareToken(sourceWords,
                        index + 1, wantCutWordCount - 1);
                for (List<WordToken> itemList : subList) {
                    // Each recursive call builds new lists, so prepending in place does not change
                    // any other combination.
                    itemList.add(0, new WordToken(sourceWords[index], fromIndex, true));
                    currentToken.add(itemList);
                }
            } else {
                for (int i = index; i < sourceWords.length; i++) {
                    //遍历孩子节点
                    List<WordToken> item = new ArrayList<>();
                    item.add(new WordToken(sourceWords[i], index, true));
                    curToken.add(item);
                }
                // Returns on the first pass, so the base case covers every word from fromIndex
                // onward. A count of 0 or less also reaches this point and yields the same
                // single-word lists as 1.
                return curToken;
            }
        }
        return currentToken;
    }

    @Override
    public void prepareByConfig(MatcherConfig config) {
        this.matcherConfig = config;
        this.globalBoost = matcherConfig.getMatcherParams().getGlobalBoost();
        //额外需要根据配置设置好boost，基准boost
        this.boost = matcherConfig.getMatcherParams().getBoost();
        /**
         首先应该配置的匹配字段名称，这里可以为空，为空的时候取默认的主索引字段名称
         */
        MatcherParams matcherParams = matcherConfig.getMatcherParams();
        if (!StringUtils.isEmpty(matcherParams.getMatchFieldName())) {
            this.setMatchFieldName(matcherParams.getMatchFieldName());
        } else {
            // Without a configured field the main index field is used, under the same setter
            // guard.
            this.setMatchFieldName(context.KEY_MAIN_INDEX_FIELD);
        }

        //配置了分词器时使用配置的分词器
        if (!StringUtils.isEmpty(matcherParams.getAnalyzerName())) {
            this.setAnalyzerName(matcherParams.getAnalyzerName());
        }
        //配置Matcher名称
        if (!StringUtils.isEmpty(matcherConfig.getIdName())) {
            // A configured id replaces the matcher name, and the init call at the end registers
            // the field under that new name.
            this.matchName = matcherConfig.getIdName();
        }
        //设置扩展信息
        if (!StringUtils.isEmpty(matcherParams.getExtParams())) {
            // Each rate falls back to its default when the key is missing. Values are read through
            // their string form, so "0.3" and 0.3 both parse.
            this.lostWordLimitRate =
                    Float.parseFloat(matcherParams.getExtParams().getOrDefault("lostWordLimitRate", DEFAULT_LOST_WORD_LIMIT_RATE).toString());

            this.lostCharLimitRate =
                    Float.parseFloat(matcherParams.getExtParams().getOrDefault("lostCharLimitRate", DEFAULT_LOST_CHAR_LIMIT_RATE).toString());

            // Entries merge over the built-in table: an existing key gets the new value and a new
            // key adds a word count. Keys must be decimal strings such as "9", because lookups use
            // the word count as a string, and a larger value also raises the fallback maximum.
            Object objCutWordLimits = matcherParams.getExtParams().get("cutWordLimits");
            if (objCutWordLimits instanceof Map) {
                cutWordLimitsParamsMap.putAll((Map<String, Integer>) objCutWordLimits);
            }

        }

        super.prepareByConfig(matcherConfig);

        this.init();
    }

    /**
     * The counter supplies the suffix, so the third clause of a build is named
     * check_missingWord_2.
     */
    private String getSentenceQueryName() {
        return new StringBuilder("check_missingWord_").append(matchsentenceCount.getAndIncrement()).toString();
    }

}
