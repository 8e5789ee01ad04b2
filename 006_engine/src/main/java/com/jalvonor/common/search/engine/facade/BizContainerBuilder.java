/*
 * Builds a DefaultSearcher for a named business from a JSON array of business configs, read by
 * default from the classpath resource /search-engine-app-config.json. build finds the matching
 * config and hands it to the inner BizBuilder. BizBuilder creates the searcher and its request
 * context, then attaches matchers, matcher exclusions, post rankers, inline rankers, filters,
 * compensators, a result handler, highlight settings and source-field filtering. Every pluggable
 * part is created by reflection from its config's fullClassName and, where applicable, given the
 * shared context before prepareByConfig runs.
 */
package com.jalvonor.common.search.engine.facade;

import com.alibaba.fastjson.JSONArray;
import com.jalvonor.common.search.engine.DefaultSearcher;
import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.SearchApiException;
import com.jalvonor.common.search.engine.SearchEngineConfig;
import com.jalvonor.common.search.engine.compensator.AbstractCompensator;
import com.jalvonor.common.search.engine.facade.config.BizConfig;
import com.jalvonor.common.search.engine.facade.config.CompensatorConfig;
import com.jalvonor.common.search.engine.facade.config.HighlightConfig;
import com.jalvonor.common.search.engine.facade.config.InLineScoreRankerConfig;
import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;
import com.jalvonor.common.search.engine.facade.config.MatcherConfig;
import com.jalvonor.common.search.engine.facade.config.PostRankerConfig;
import com.jalvonor.common.search.engine.facade.config.TakeResultHandlerConfig;
import com.jalvonor.common.search.engine.filter.GeneralFilter;
import com.jalvonor.common.search.engine.filter.InlineFilter;
import com.jalvonor.common.search.engine.handler.TakeResultHandler;
import com.jalvonor.common.search.engine.matcher.AbstractMatcher;
import com.jalvonor.common.search.engine.ranker.AbstractInlineScoreRanker;
import com.jalvonor.common.search.engine.ranker.AbstractPostScoreRanker;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.RestHighLevelClient;

public class BizContainerBuilder {
    private RestHighLevelClient elasticSearchClient;
    private SearchEngineConfig bizSysConfig;
    private String bizBuilderConfig = "";
    /**
     * Written with a fresh BizBuilder on each successful build, keyed by the name the caller
     * passed in.
     */
    private final Map<String, BizBuilder> bizBuilderMap = new HashMap<>();

    private BizContainerBuilder() {
    }

    public static BizContainerBuilder newInstance(SearchEngineConfig config, RestHighLevelClient esClient) {
        // Reads the bundled resource once, at creation time.
        return newInstance(readAllLines("/search-engine-app-config.json"), config, esClient);
    }

    public static BizContainerBuilder newInstance(String bizBuilderConfig, SearchEngineConfig bizSysConfig, RestHighLevelClient esClient) {
        BizContainerBuilder instance = new BizContainerBuilder();
        instance.bizSysConfig = bizSysConfig;
        instance.bizBuilderConfig = bizBuilderConfig;
        instance.elasticSearchClient = esClient;

        return instance;
    }

    /**
     * Joins all lines with no separator between them, which JSON parsing tolerates. If the
     * resource is absent, getResourceAsStream returns null, the reader constructor throws, and the
     * catch rethrows it as a RuntimeException.
     */
    private static String readAllLines(String resource) {
        try (BufferedReader fin = new BufferedReader(new InputStreamReader(BizContainerBuilder.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            StringBuilder stringBuffer = new StringBuilder();
            for (String line = fin.readLine(); line != null; line = fin.readLine()) {
                stringBuffer.append(line);
            }
            return stringBuffer.toString();
        } catch (Exception e) {
            throw new RuntimeException("read search-engine-app-config information failed!", e);
        }

    }

    /**
     * Parses the JSON on every call and returns the searcher for the first config whose bizName
     * matches ignoring case. It returns null if none matches. Example: "Shop" matches a config
     * named "shop", and the map entry is stored under "Shop".
     */
    public DefaultSearcher build(String bizName, String keywords, int fromIndex, int pageSize) {
        List<BizConfig> bizConfigList = JSONArray.parseArray(bizBuilderConfig, BizConfig.class);
        for (BizConfig bizConfig : bizConfigList) {
            if (bizConfig.getBizName().equalsIgnoreCase(bizName)) {
                BizBuilder bizBuilder = new BizBuilder();
                bizBuilderMap.put(bizName, bizBuilder);
                return bizBuilder.build(keywords, fromIndex, pageSize, bizConfig);
            }
        }
        return null;
    }


    /**
     * Inner class, so it reads the outer client and system config for each searcher it builds.
     */
    private class BizBuilder {
        public DefaultSearcher build(String keywords, int fromIndex, int pageSize, BizConfig bizConfig) {

            DefaultSearcher defaultSearcher = new DefaultSearcher(elasticSearchClient, bizSysConfig.getIndexName());
            // One context per searcher; every matcher, ranker and compensator built below receives
            // this same instance.
            RequestContext context = defaultSearcher.prepareRequestContext(keywords, bizSysConfig.getMatchMainIndexFieldName(), fromIndex, pageSize);
            context.setBizSysConfig(bizSysConfig);
            int matcherFuzzyTermLetterLimit = bizSysConfig.getMatcherFuzzyTermLetterLimit();
            // Derived by truncation: a fuzzy limit of 4 gives 6, and a fuzzy limit of 5 gives
            // (int) 7.5 = 7.
            int matcherWordTermLetterLimit = (int) (matcherFuzzyTermLetterLimit * 1.5F);
            int sentenceLetterLimit = bizSysConfig.getMatcherSentenceLetterLimit();
            Map<String, AbstractMatcher> hasBuildMatcherMap = new HashMap<>();
            // At least one matcher is required; otherwise the else branch throws
            // SearchApiException and nothing else is built.
            if (!CollectionUtils.isEmpty(bizConfig.getMatchers())) {
                bizConfig.getMatchers().forEach(matcherConfig -> {
                    AbstractMatcher matcher = buildMatcher(context, matcherConfig);
                    matcher.setMatcherFuzzyTermLetterLimit(matcherFuzzyTermLetterLimit);
                    matcher.setMatcherWordTermLetterLimit(matcherWordTermLetterLimit);
                    matcher.setMatcherSentenceLetterLimit(sentenceLetterLimit);
                    defaultSearcher.matcher(matcher);
                    // Keyed by idName for the exclusion pass. A repeated idName overwrites the map
                    // entry, but both matchers remain on the searcher.
                    hasBuildMatcherMap.put(matcherConfig.getIdName(), matcher);
                });
                //添加互斥器
                if (!CollectionUtils.isEmpty(hasBuildMatcherMap) && !CollectionUtils.isEmpty(hasBuildMatcherMap.values())) {
                    // Runs after every matcher exists, so an exclude list may name a matcher
                    // defined later in the config; names with no built matcher are passed over.
                    hasBuildMatcherMap.values().forEach(matcher -> {
                        if (!CollectionUtils.isEmpty(matcher.getMatcherConfig().getExclude())) {
                            for (String excludeMatcherName : matcher.getMatcherConfig().getExclude()) {
                                if (hasBuildMatcherMap.get(excludeMatcherName) != null) {
                                    matcher.exclude(hasBuildMatcherMap.get(excludeMatcherName));
                                }
                            }
                        }
                    });
                }
                if (!CollectionUtils.isEmpty(bizConfig.getPostRankers())) {
                    bizConfig.getPostRankers().forEach(postRankerConfig -> {
                        AbstractPostScoreRanker abstractPostScoreRanker = buildPostRanker(context, postRankerConfig);
                        // Post rankers also get the system config, which inline rankers are not
                        // given here.
                        abstractPostScoreRanker.setBizSysConfig(bizSysConfig);
                        defaultSearcher.ranker(abstractPostScoreRanker);
                    });
                }
                if (!CollectionUtils.isEmpty(bizConfig.getInLineScoreRankers())) {
                    bizConfig.getInLineScoreRankers().forEach(inLineScoreRankerConfig -> {
                        defaultSearcher.ranker(buildInlineScoreRanker(context, inLineScoreRankerConfig));
                    });
                }
                if (!CollectionUtils.isEmpty(bizConfig.getFilters())) {
                    bizConfig.getFilters().forEach(inLintFilterConfig -> {
                        // Filters get neither the context nor a searcher reference at build time;
                        // only GeneralFilter subclasses get prepareByConfig.
                        defaultSearcher.filter(buildInlineFilters(inLintFilterConfig));
                    });
                }
                if (!CollectionUtils.isEmpty(bizConfig.getCompensators())) {
                    bizConfig.getCompensators().forEach(compensatorConfig -> {
                        defaultSearcher.compensator(buildCompensater(context, compensatorConfig));
                    });
                }

                if (bizConfig.getTakeResultHandler() != null) {
                    // The handler is created from its class name alone, and its wanted size is the
                    // requested page size.
                    TakeResultHandler takeResultHandler = buildTakeResaultHandler(bizConfig.getTakeResultHandler());
                    takeResultHandler.setWantedSize(pageSize);
                    defaultSearcher.addHandler(takeResultHandler);
                }
                HighlightConfig highlightConfig = bizConfig.getHighlight();
                if (highlightConfig != null) {

                    // Highlighting is on only when both the system flag and the business flag are
                    // true; a business config without a highlight block leaves the searcher's
                    // default untouched.
                    if (bizSysConfig.isOpenHighlight() && highlightConfig.isEnable()) {
                        defaultSearcher.enableHighlight();
                    } else {
                        defaultSearcher.disableHighlight();
                    }
                    context.setHighlightExtFieldNameSuffix(highlightConfig.getExtFieldNameSuffix());
                    boolean found = false;
                    List<HighlightConfig.HighlightItemConfig> bizSysHighLightConfig = new ArrayList<>();
                    // Each system highlight field that the business config does not list (compared
                    // ignoring case) is added first, with "unified" as its second argument. The
                    // business items follow. Example: system fields [title, body] and business
                    // items [Title] give [body, Title].
                    for (String fieldName : bizSysConfig.getHighlightFieldsName()) {
                        found = false;
                        for (HighlightConfig.HighlightItemConfig highLightItemConfig : highlightConfig.getHighlightFieldNames()) {
                            if (highLightItemConfig.getField().equalsIgnoreCase(fieldName)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            bizSysHighLightConfig.add(new HighlightConfig.HighlightItemConfig(fieldName, "unified"));
                        }
                    }
                    bizSysHighLightConfig.addAll(highlightConfig.getHighlightFieldNames());
                    context.setHighLightItemConfigList(bizSysHighLightConfig);

                    context.setHighlightPreTag(highlightConfig.getPreTag());
                    context.setHighlightPostTag(highlightConfig.getPostTag());
                    context.setDefaultHighlightType(highlightConfig.getDefaultType());

                }
                // getSourceField must return a map here, since get is called on it directly; a
                // missing or empty list skips that step.
                List<String> excludeFields = bizConfig.getSourceField().get("exclude");
                if (!CollectionUtils.isEmpty(excludeFields)) {
                    defaultSearcher.excludeSourceField(excludeFields.toArray(new String[0]));
                }
                List<String> includeFields = bizConfig.getSourceField().get("include");
                if (!CollectionUtils.isEmpty(includeFields)) {
                    defaultSearcher.includeSourceField(includeFields.toArray(new String[0]));
                }
                return defaultSearcher;
            } else {
                throw new SearchApiException("Matcher is empty in app-config ");
            }
        }


        /**
         * Needs a public no-arg constructor on the named class. Lookup and instantiation failures
         * are rethrown wrapped in RuntimeException, while a class of the wrong type fails the cast
         * with ClassCastException.
         */
        private InlineFilter buildInlineFilters(InlineFilterConfig config) {
            InlineFilter filter = null;
            if (StringUtils.isEmpty(config.getFullClassName())) {
                throw new RuntimeException("InlineFilter class name must not empty!");
            }
            try {
                Class<?> clz = Class.forName(config.getFullClassName());
                filter = (InlineFilter) clz.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if (filter instanceof GeneralFilter) {
                filter.prepareByConfig(config);
            }
            return filter;
        }

        /**
         * Same reflective creation; the ranker gets the shared context before prepareByConfig so
         * that configuration can use it.
         */
        private AbstractInlineScoreRanker buildInlineScoreRanker(RequestContext context, InLineScoreRankerConfig config) {
            AbstractInlineScoreRanker ranker = null;
            if (StringUtils.isEmpty(config.getFullClassName())) {
                throw new RuntimeException("InLineScoreRanker class name must not empty!");
            }
            try {
                Class<?> clz = Class.forName(config.getFullClassName());
                ranker = (AbstractInlineScoreRanker) clz.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            ranker.setContext(context);
            ranker.prepareByConfig(config);
            return ranker;
        }

        /**
         * Unlike the other builders, the handler is neither given the context nor configured; the
         * caller sets its wanted size.
         */
        private TakeResultHandler buildTakeResaultHandler(TakeResultHandlerConfig config) {
            TakeResultHandler handler = null;
            if (StringUtils.isEmpty(config.getFullClassName())) {
                throw new RuntimeException("TakeResultHandler class name must not empty!");
            }
            try {
                Class<?> clz = Class.forName(config.getFullClassName());
                handler = (TakeResultHandler) clz.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            return handler;
        }

        /**
         * Context is set before prepareByConfig, and the caller then attaches the system config.
         */
        private AbstractPostScoreRanker buildPostRanker(RequestContext context, PostRankerConfig config) {
            AbstractPostScoreRanker ranker = null;
            if (StringUtils.isEmpty(config.getFullClassName())) {
                throw new RuntimeException("PostRanker class name must not empty!");
            }
            try {
                Class<?> clz = Class.forName(config.getFullClassName());
                ranker = (AbstractPostScoreRanker) clz.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            ranker.setContext(context);
            ranker.prepareByConfig(config);
            return ranker;
        }

        /**
         * The matcher gets the context before prepareByConfig, and the caller applies the letter
         * limits afterwards.
         */
        private AbstractMatcher buildMatcher(RequestContext context, MatcherConfig config) {
            if (StringUtils.isEmpty(config.getFullClassName())) {
                throw new RuntimeException("matcher class name must not empty!");
            }
            AbstractMatcher matcher = null;
            try {
                Class<?> clz = Class.forName(config.getFullClassName());
                matcher = (AbstractMatcher) clz.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            matcher.setContext(context);
            matcher.prepareByConfig(config);

            return matcher;
        }

        /**
         * Context first, then prepareByConfig; for DefaultCompensator that order matters because
         * prepareByConfig calls init, which reads the context.
         */
        private AbstractCompensator buildCompensater(RequestContext context, CompensatorConfig config) {
            if (StringUtils.isEmpty(config.getFullClassName())) {
                throw new RuntimeException("matcher class name must not empty!");
            }
            AbstractCompensator compensater = null;
            try {
                Class<?> clz = Class.forName(config.getFullClassName());
                compensater = (AbstractCompensator) clz.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            compensater.setContext(context);
            compensater.prepareByConfig(config);
            return compensater;
        }
    }

}
