/*
 * Static backend behind SearchApi that holds one shared Elasticsearch client and one default
 * configuration, and turns each public call into a request on a fresh PeliplatBizFacade. The
 * default configuration is loaded from the classpath when the class initialises. The client exists
 * only after init has been called, and every query method reads it. Each query method follows the
 * same steps: return an empty result for a blank keyword, derive a per-call configuration from the
 * defaults plus any SearchApiParams overrides, copy include and exclude conditions into
 * RequestParams, then delegate. Paged keyword search also sends the 'all' category to a reordering
 * helper.
 */
package com.jalvonor.common.search.api.impl;

import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.jalvonor.common.search.api.SearchApiParams;
import com.jalvonor.common.search.engine.RequestParams;
import com.jalvonor.common.search.engine.SearchApiException;
import com.jalvonor.common.search.engine.SearchApiResponse;
import com.jalvonor.common.search.engine.SearchEngineConfig;
import com.jalvonor.common.search.engine.facade.PeliplatBizFacade;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSearchApi {
    private static final Logger logger = LoggerFactory.getLogger(DefaultSearchApi.class);

    public static final String DEFAULT_B_TYPE = "peliplat";

    /**
     * Absolute classpath path; DefaultSearchConfig also tries the parent class loader if the file
     * is not found through this class.
     */
    private static final String CONFIG_FILE = "/search-api.properties";
    /**
     * Written by init and read by every query method; each init call replaces it for all callers.
     */
    private static RestHighLevelClient elasticSearchClient;
    private static final SearchEngineConfig defaultSearchEngineConfig;

    static {
        // Loading happens once, at class initialisation. A missing or unreadable file becomes a
        // RuntimeException, which Java surfaces as an ExceptionInInitializerError, leaving the
        // class unusable in that class loader.
        SearchEngineConfig config = null;
        try {
            config = DefaultSearchConfig.initFromConfig(CONFIG_FILE);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load search-api configuration " + CONFIG_FILE, e);
        }

        defaultSearchEngineConfig = config;
    }

    public static SearchEngineConfig getDefaultConfig() {
        return defaultSearchEngineConfig;
    }

    /**
     * The two-argument form passes null credentials, so the client is built without request
     * signing.
     */
    public static void init(String esHost, int esPort) {
        init(esHost, esPort, null, null);
    }

    public static void init(String esHost, int esPort, String esUsername, String esPassword) {
        initInternal(esHost, esPort, esUsername, esPassword);
    }

    /**
     * Builds a new client aimed at host:port over plain http and stores it in the shared field,
     * replacing any earlier client.
     */
    private static void initInternal(String esHost, int esPort, String esUsername, String esPassword) {
        // 创建RestHighLevelClient客户端
        RestClientBuilder clientBuilder = RestClient.builder(new HttpHost(esHost, esPort, "http"));

        // Signing is enabled only when both credentials are non-empty; with just one given, the
        // unsigned branch is used. The username and password then serve as the access key and the
        // secret key of the signing credentials.
        if (!StringUtils.isEmpty(esUsername) && !StringUtils.isEmpty(esPassword)) {
            // 使用Aws签名
            AWS4Signer signer = new AWS4Signer();
            String serviceName = "es";
            // Signing is bound to the 'es' service name in the us-east-2 region, whatever host was
            // passed in.
            String region = "us-east-2";
            signer.setServiceName(serviceName);
            signer.setRegionName(region);

            //设置凭证
            BasicAWSCredentials awsCredentials = new BasicAWSCredentials(esUsername, esPassword);
            AWSCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCredentials);
            HttpRequestInterceptor interceptor = new AWSRequestSigningApacheInterceptor(serviceName, signer, awsCredentialsProvider);
            clientBuilder.setHttpClientConfigCallback(requestConfigBuilder -> {
                // The interceptor is added last, so it runs after any interceptors added earlier
                // and signs the request as they left it.
                requestConfigBuilder.addInterceptorLast(interceptor);
                // Both branches set the same pool ceiling of 1000 connections in total and the
                // default keep-alive strategy, which follows the server's Keep-Alive header.
                requestConfigBuilder.setMaxConnTotal(1000);
                requestConfigBuilder.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE);
                return requestConfigBuilder;
            });
        } else {
            clientBuilder.setHttpClientConfigCallback(requestConfigBuilder -> {
                requestConfigBuilder.setMaxConnTotal(1000);
                requestConfigBuilder.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE);
                return requestConfigBuilder;
            });
        }

        clientBuilder.setRequestConfigCallback(requestConfigBuilder -> {
            // 60 * 1000 = 60000 ms, so a socket read that stays idle for a minute fails the
            // request; compressed responses are accepted.
            requestConfigBuilder.setSocketTimeout(60 * 1000);
            requestConfigBuilder.setContentCompressionEnabled(true);
            return requestConfigBuilder;
        });

        elasticSearchClient = new RestHighLevelClient(clientBuilder);
    }

    /**
     * 搜索联想
     *
     * @param keyword
     * @param size
     * @param indexDataClazz
     * @param searchApiParams
     * @param <T>
     * @return
     * @throws SearchApiException
     */
    public static <T> SearchApiResponse<T> instantSearch(String keyword, int size
            , Class<T> indexDataClazz, SearchApiParams searchApiParams) throws SearchApiException {
        // Blank means null, empty or whitespace only; such keywords return an empty response
        // without contacting the cluster.
        if (org.apache.commons.lang3.StringUtils.isBlank(keyword)) {
            return new SearchApiResponse<>();
        }

        SearchEngineConfig searchEngineConfig = prepareSearchApiConfig(searchApiParams);

        RequestParams requestParams = new RequestParams();
        // Conditions are copied only when present and non-empty; otherwise RequestParams keeps its
        // own defaults.
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getExcludeConditions())) {
            requestParams.setExcludeConditions(searchApiParams.getExcludeConditions());
        }
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getIncludeConditions())) {
            requestParams.setIncludeConditions(searchApiParams.getIncludeConditions());
        }

        PeliplatBizFacade peliplatAppFacade = new PeliplatBizFacade(elasticSearchClient);
        // Both suggestion methods pass null as the third argument.
        return peliplatAppFacade.instanceSearch(size, keyword, null, indexDataClazz, searchEngineConfig, requestParams);
    }

    /**
     * 搜索符合条件内容
     *
     * @param pageId
     * @param pageSize
     * @param keyword
     * @param marks
     * @param indexDataClazz
     * @param searchApiParams
     * @param <T>
     * @return
     * @throws SearchApiException ALL查询的是UGC,子板块查询必须依赖子板块
     */
    public static <T> SearchApiResponse<T> matchSearch(int pageId, int pageSize,
                                                       String keyword, List<String> marks, Class<T> indexDataClazz,
                                                       SearchApiParams searchApiParams) throws SearchApiException {
        if (org.apache.commons.lang3.StringUtils.isBlank(keyword)) {
            return new SearchApiResponse<>();
        }
        // Replacing null with an empty list also keeps the isEmpty and contains calls below from
        // failing.
        if (CollectionUtils.isEmpty(marks)) {
            //marks传递为0,表示查询all
            marks = new ArrayList<>();
        }
        SearchEngineConfig searchEngineConfig = prepareSearchApiConfig(searchApiParams);
        PeliplatBizFacade peliplatAppFacade = new PeliplatBizFacade(elasticSearchClient);
        RequestParams requestParams = new RequestParams();
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getExcludeConditions())) {
            requestParams.setExcludeConditions(searchApiParams.getExcludeConditions());
        }
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getIncludeConditions())) {
            requestParams.setIncludeConditions(searchApiParams.getIncludeConditions());
        }
        // An empty list, or any list containing 'all', goes to the reordering helper even if other
        // categories are listed; for example, [all, movies] takes this path.
        if (marks.isEmpty() || marks.contains("all")) {
            try {
                // Deep paging on 'all' is cut off. pageId 11 with pageSize 10 gives 110 > 100 and
                // an empty response, while pageId 10 gives exactly 100 and still searches.
                if(pageId*pageSize>100){
                    return new SearchApiResponse<>();
                }
                PeliplatReorderUGCAll reorderUGCAll = new PeliplatReorderUGCAll(peliplatAppFacade);
                return reorderUGCAll.matchSearchForUGCALL(pageId, pageSize, keyword, marks, indexDataClazz, searchEngineConfig, requestParams);
            } catch (Exception e) {
                logger.error("Search params: pageId={} pageSize={} keyword={} marks={} ERROR:",
                        pageId, pageSize, keyword, marks, e);
                throw new SearchApiException(e);
            }
        } else {
            try {
                return peliplatAppFacade.matchSearch(pageId, pageSize,
                        keyword, marks, indexDataClazz, searchEngineConfig, requestParams);
            } catch (Exception e) {
                // This log line records the parameters but not the exception; the cause travels
                // only inside the thrown SearchApiException.
                logger.error("Invoke matchSearch failed: keyword:" + keyword + " marks:" +
                        Arrays.toString(marks.toArray()) + " pageId:" + pageId + " pageSize:" + pageSize);
                throw new SearchApiException(e);
            }
        }
    }

    /**
     * 通过id查询数据
     *
     * @param keyword
     * @param marks
     * @param indexDataClazz
     * @param searchApiParams
     * @param <T>
     * @return
     * @throws SearchApiException
     */
    public static <T> SearchApiResponse<T> matchSearchForContentId(String keyword, List<String> marks,
                                                                   Class<T> indexDataClazz, SearchApiParams searchApiParams) throws SearchApiException {
        // Marks are passed through as given, null included; this path has no 'all' routing and no
        // page-depth cutoff.
        if (org.apache.commons.lang3.StringUtils.isBlank(keyword)) {
            return new SearchApiResponse<>();
        }
        SearchEngineConfig searchEngineConfig = prepareSearchApiConfig(searchApiParams);
        RequestParams requestParams = new RequestParams();
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getExcludeConditions())) {
            requestParams.setExcludeConditions(searchApiParams.getExcludeConditions());
        }
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getIncludeConditions())) {
            requestParams.setIncludeConditions(searchApiParams.getIncludeConditions());
        }
        PeliplatBizFacade peliplatAppFacade = new PeliplatBizFacade(elasticSearchClient);
        // Exceptions from the facade are not wrapped here, whereas matchCount wraps them.
        return peliplatAppFacade.matchSearchForContentId(keyword, marks, indexDataClazz, searchEngineConfig, requestParams);

    }

    /**
     * 统计各个板块的结果数据
     *
     * @param keyword
     * @param searchApiParams
     * @return
     * @throws SearchApiException
     */
    public static Map<String, Long> matchCount(String keyword, SearchApiParams searchApiParams) throws SearchApiException {
        // A blank keyword yields an empty map rather than a zero count for each category.
        if (org.apache.commons.lang3.StringUtils.isBlank(keyword)) {
            return new HashMap<>();
        }
        SearchEngineConfig searchEngineConfig = prepareSearchApiConfig(searchApiParams);

        PeliplatBizFacade peliplatAppFacade = new PeliplatBizFacade(elasticSearchClient);

        try {
            RequestParams requestParams = new RequestParams();
            if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getExcludeConditions())) {
                requestParams.setExcludeConditions(searchApiParams.getExcludeConditions());
            }
            if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getIncludeConditions())) {
                requestParams.setIncludeConditions(searchApiParams.getIncludeConditions());
            }
            return peliplatAppFacade.matchCount(keyword, searchEngineConfig, requestParams);
        } catch (Exception e) {
            // Any exception from building the request or from the facade is wrapped in
            // SearchApiException, so callers handle a single type.
            throw new SearchApiException(e);
        }
    }

    /**
     * 搜索符合条件内容
     * 严格模糊查询
     *
     * @param pageId
     * @param pageSize
     * @param keyword
     * @param marks
     * @param indexDataClazz
     * @param searchApiParams
     * @param <T>
     * @return
     * @throws SearchApiException
     */
    public static <T> SearchApiResponse<T> strictMatchSearch(int pageId, int pageSize,
                                                             String keyword, List<String> marks, Class<T> indexDataClazz,
                                                             SearchApiParams searchApiParams) throws SearchApiException {
        if (org.apache.commons.lang3.StringUtils.isBlank(keyword)) {
            return new SearchApiResponse<>();
        }
        if (CollectionUtils.isEmpty(marks)) {
            //marks传递为0,表示查询all
            marks = new ArrayList<>();
        }
        SearchEngineConfig searchEngineConfig = prepareSearchApiConfig(searchApiParams);
        PeliplatBizFacade peliplatAppFacade = new PeliplatBizFacade(elasticSearchClient);

        RequestParams requestParams = new RequestParams();
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getExcludeConditions())) {
            requestParams.setExcludeConditions(searchApiParams.getExcludeConditions());
        }
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getIncludeConditions())) {
            requestParams.setIncludeConditions(searchApiParams.getIncludeConditions());
        }
        // Strict search has no 'all' routing and no page-depth cutoff; the facade receives an
        // empty list when no marks were given.
        return peliplatAppFacade.strictMatchSearch(pageId, pageSize,
                keyword, marks, indexDataClazz, searchEngineConfig, requestParams);
    }

    /**
     * 搜索联想
     * 严格模糊查询
     *
     * @param keyword
     * @param size
     * @param indexDataClazz
     * @param searchApiParams
     * @param <T>
     * @return
     * @throws SearchApiException
     */
    public static <T> SearchApiResponse<T> strictInstantSearch(String keyword, int size
            , Class<T> indexDataClazz, SearchApiParams searchApiParams) throws SearchApiException {
        if (org.apache.commons.lang3.StringUtils.isBlank(keyword)) {
            return new SearchApiResponse<>();
        }

        SearchEngineConfig searchEngineConfig = prepareSearchApiConfig(searchApiParams);

        PeliplatBizFacade peliplatAppFacade = new PeliplatBizFacade(elasticSearchClient);
        RequestParams requestParams = new RequestParams();
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getExcludeConditions())) {
            requestParams.setExcludeConditions(searchApiParams.getExcludeConditions());
        }
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getIncludeConditions())) {
            requestParams.setIncludeConditions(searchApiParams.getIncludeConditions());
        }
        return peliplatAppFacade.strictInstanceSearch(size, keyword, null, indexDataClazz, searchEngineConfig, requestParams);
    }

    /**
     * 统计各个板块的结果数据
     * 严格模糊查询
     *
     * @param keyword
     * @param searchApiParams
     * @return
     * @throws SearchApiException
     */
    public static Map<String, Long> strictMatchCount(String keyword, SearchApiParams searchApiParams) throws SearchApiException {
        if (org.apache.commons.lang3.StringUtils.isBlank(keyword)) {
            return new HashMap<>();
        }

        SearchEngineConfig searchEngineConfig = prepareSearchApiConfig(searchApiParams);
        PeliplatBizFacade peliplatAppFacade = new PeliplatBizFacade(elasticSearchClient);
        RequestParams requestParams = new RequestParams();
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getExcludeConditions())) {
            requestParams.setExcludeConditions(searchApiParams.getExcludeConditions());
        }
        if (searchApiParams != null && !CollectionUtils.isEmpty(searchApiParams.getIncludeConditions())) {
            requestParams.setIncludeConditions(searchApiParams.getIncludeConditions());
        }
        try {
            return peliplatAppFacade.strictMatchCount(keyword, searchEngineConfig, requestParams);
        } catch (Exception e) {
            // As in matchCount, every exception from the facade is wrapped in SearchApiException.
            throw new SearchApiException(e);
        }
    }

    /**
     * 转换成可以给内部使用的配置
     *
     * @param params
     * @return
     */
    private static SearchEngineConfig prepareSearchApiConfig(SearchApiParams params) {
        // Each call starts from a new SearchEngineConfig built from the shared default; overrides
        // are set on that new instance, and the default field itself is not touched here.
        SearchEngineConfig engineConfig = new SearchEngineConfig(defaultSearchEngineConfig);
        if (params == null) {
            return engineConfig;
        }

        // Boolean and numeric overrides apply whenever they are non-null, so an explicit false
        // replaces a default of true.
        if (params.getOpenHiddenContent() != null) {
            engineConfig.setOpenHiddenContent(params.getOpenHiddenContent());
        }

        if (params.getOpenHighlight() != null) {
            engineConfig.setOpenHighlight(params.getOpenHighlight());
        }

        // String overrides apply only when non-empty; an empty highlight tag or index name keeps
        // the default rather than clearing it.
        if (!StringUtils.isEmpty(params.getHighlightPostTag())) {
            engineConfig.setHighlightPostTag(params.getHighlightPostTag());
        }

        if (!StringUtils.isEmpty(params.getHighlightPreTag())) {
            engineConfig.setHighlightPreTag(params.getHighlightPreTag());
        }

        if (!StringUtils.isEmpty(params.getIndexName())) {
            engineConfig.setIndexName(params.getIndexName());
        }

        if (!CollectionUtils.isEmpty(params.getBizParams())) {
            // The caller's map is copied into a new HashMap, so later changes to that map do not
            // alter this request's configuration; an empty map keeps the default.
            engineConfig.setBizParams(new HashMap<>(params.getBizParams()));
        }

        if (params.getMatcherFuzzyTermLetterLimit() != null) {
            engineConfig.setMatcherFuzzyTermLetterLimit(params.getMatcherFuzzyTermLetterLimit());
        }

        if (params.getMatcherSentenceLetterLimit() != null) {
            engineConfig.setMatcherSentenceLetterLimit(params.getMatcherSentenceLetterLimit());
        }


        // Unlike the biz params, these values are handed to the setters as they are, without being
        // wrapped in a new collection.
        if (params.getFuzzinessQueryMode() != null) {
            engineConfig.setFuzzinessQueryMode(params.getFuzzinessQueryMode());
        }

        if (params.getPredictParams() != null) {
            engineConfig.setPredictParams(params.getPredictParams());
        }

        if (params.getMatchingTitleVerbosity() != null) {
            engineConfig.setMatchingTitleVerbosity(params.getMatchingTitleVerbosity());
        }

        if (params.getMatchingTitleExpectExts() != null) {
            engineConfig.setMatchingTitleExpectExts(params.getMatchingTitleExpectExts());
        }

        return engineConfig;
    }
}
