/*
 * Static entry point to the flow-control server. init loads the JSON config, indexes its items by
 * key, builds the local caches and registers with the server. counter and uniqueCounter first
 * reject values found in the block cache, then add to a local count until a batch is full, then
 * send that batch either asynchronously or synchronously. When a synchronous call comes back out
 * of limit, the value is marked in the block cache. The init status is shared: HTTP failures are
 * retried on later calls up to 100 times, and any other failure blocks every server call with
 * INIT_ERROR.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.flowcontrol;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.cache.Cache;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jalvonor.common.flowcontrol.client.constant.EFlowControlResultCode;
import com.jalvonor.common.flowcontrol.client.constant.FlowControlConstant;
import com.jalvonor.common.flowcontrol.client.model.FlowControlBaseRsp;
import com.jalvonor.common.flowcontrol.client.model.FlowControlConfig;
import com.jalvonor.common.flowcontrol.client.model.FlowControlConfigItem;
import com.jalvonor.common.flowcontrol.client.model.FlowControlCounterReq;
import com.jalvonor.common.flowcontrol.client.model.FlowControlUniqueCounterReq;
import com.jalvonor.common.flowcontrol.client.service.ResponseBuilder;
import com.jalvonor.common.flowcontrol.client.service.impl.api.FlowControlApi;
import com.jalvonor.common.flowcontrol.client.service.impl.api.IFlowControlApi;
import com.jalvonor.common.flowcontrol.client.service.impl.cache.CacheFactory;

import common.config.tools.config.loader.json.JsonSerialize;
import common.web.tools.http.model.response.WebApiBaseResponse;
import common.web.tools.http.model.response.WebApiResponse;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一对限流中心进行操作的类
 */
public class FlowControlClient {

    private static Logger logger = LoggerFactory
            .getLogger(FlowControlClient.class);


    /**
     * The status starts as FAILED, so server calls made before init succeeds return INIT_ERROR.
     */
    private static final int INIT_STATUS_SUCCESS = 0;
    private static final int INIT_STATUS_FAILED = 1;
    private static final int INIT_STATUS_EXCEPTION = 2;

    // 当前初始化的状态，确保只有在实例化成功之后，才能正常调用接口，否则返回INIT_ERROR错误，
    // 在INIT_STATUS_EXCEPTION异常时，需要重试，直到最大次数，请人工进行修复，然后重启应用程序
    private static int initStatus = INIT_STATUS_FAILED;

    /**
     * Only incremented when init fails with HTTP_ERROR.
     */
    private static int initCount = 0; // 异常状态下初始化的次数，最大尝试100次，之后不在继续尝试

    private static IFlowControlApi flowControlApi = null;

    private static FlowControlConfig config = null;

    // 服务调用Server的限流配置
    private static Map<String, FlowControlConfigItem> FlowControlConfigMap = Maps.newHashMap();

    private static String configFileName;

    /**
     * Order matters: config, then key map, then caches, then server registration. The caches are
     * built even when server init fails, so local counting still works.
     */
    public static WebApiBaseResponse init(String configFile) {
        configFileName = configFile;
        loadConfig(configFileName);

        if (config == null) {
            logger.error("Flow control not configured properly! Please fill in all the required configuration");
            return ResponseBuilder.buildResponse(EFlowControlResultCode.INIT_ERROR);
        }

        // A later item with the same key replaces an earlier one in the map.
        config.getServer().getFlowControlList().forEach(e -> {
            FlowControlConfigMap.put(e.getKey(), e);
            logger.info(e.toString());
        });

        CacheFactory.initCache(config);

        return serverInit();
    }

    /**
     * The server init status is checked only once a batch is ready, so calls that stay below batch
     * size succeed without it.
     */
    public static WebApiBaseResponse counter(String key, String value, int count) {
        // 当前检查超出限流的key缓存，有效时间内调用直接返回超限
        WebApiBaseResponse response = isAlreadyOutOfLimit(key, value);
        if (!response.isSuccessful()) {
            return response;
        }

        // 对单次调用次数合并累计进行统计，当超过batchSize时，将统计结果提交给服务端
        int size = addCounter(key, value, count, getBatchSize(key));

        // Also covers -1, the no-cache case, which reports SUCCESS.
        if (size <= 0) { // 暂时不用调用服务端
            return ResponseBuilder.buildResponse(EFlowControlResultCode.SUCCESS);
        }

        FlowControlCounterReq counterReq = new FlowControlCounterReq();
        counterReq.setAppId(getConfig().getServer().getAppId());
        counterReq.setAppKey(getConfig().getServer().getAppKey());
        counterReq.setKey(key);
        counterReq.setValue(value);
        counterReq.setCount(size);


        response = checkServerInit();
        if (!response.isSuccessful()) {
            return response;
        }

        // The item exists here because isAlreadyOutOfLimit already rejected keys that are not
        // configured.
        FlowControlConfigItem configItem = FlowControlConfigMap.get(key);
        if (configItem.getAsync() == FlowControlConstant.REQUEST_MODE_ASYNC) {
            // In async mode the caller gets SUCCESS at once; any server verdict goes only to the
            // callback, and the block cache is not updated on this path.
            flowControlApi.counterAsync(counterReq, new FlowControlAsyncCallBack());
            return ResponseBuilder.buildResponse(EFlowControlResultCode.SUCCESS);
        } else {
            WebApiResponse<FlowControlBaseRsp> fcsResponse = flowControlApi.counter(counterReq);
            // Built the same way as in isAlreadyOutOfLimit, so a block entry matches later
            // lookups.
            String fcKey = FlowControlKeyBuilder.buildKey(getIntervalSeconds(key), key, value);
            return getWebApiBaseResponse(fcKey, fcsResponse);
        }
    }

    public static WebApiBaseResponse counter(String key, String value) {
        return counter(key, value, 1);
    }

    /**
     * Used by the removal listener for counts already aggregated, so it skips the block check and
     * batching.
     */
    public static WebApiBaseResponse counterAsync(FlowControlCounterReq counterReq) {
        WebApiBaseResponse response = checkServerInit();
        if (!response.isSuccessful()) {
            return response;
        }
        flowControlApi.counterAsync(counterReq, new FlowControlAsyncCallBack());
        return ResponseBuilder.buildResponse(EFlowControlResultCode.SUCCESS);
    }

    public static WebApiBaseResponse uniqueCounterAsync(FlowControlUniqueCounterReq counterReq) {
        WebApiBaseResponse response = checkServerInit();
        if (!response.isSuccessful()) {
            return response;
        }
        flowControlApi.uniqueCounterAsync(counterReq, new FlowControlAsyncCallBack());
        return ResponseBuilder.buildResponse(EFlowControlResultCode.SUCCESS);
    }

    public static WebApiBaseResponse uniqueCounter(String l1Key, String l2Key, Set<String> valueSet) {
        WebApiBaseResponse response = isAlreadyOutOfLimit(l1Key, l2Key);
        if (!response.isSuccessful()) {
            return response;
        }

        // Returns an empty set until the distinct values reach the batch size; with batch 3, {a}
        // and then {a,b} return empty and {a,b,c} is returned, while repeated values never grow
        // the set.
        Set<String> uniqSet = addUniqueCounter(l1Key, l2Key, valueSet, getBatchSize(l1Key));
        if (uniqSet.isEmpty()) {// 暂时不用调用服务端
            return ResponseBuilder.buildResponse(EFlowControlResultCode.SUCCESS);
        }

        response = checkServerInit();
        if (!response.isSuccessful()) {
            return response;
        }

        FlowControlUniqueCounterReq uniqueCounter = new FlowControlUniqueCounterReq();
        uniqueCounter.setAppId(getConfig().getServer().getAppId());
        uniqueCounter.setAppKey(getConfig().getServer().getAppKey());
        uniqueCounter.setKey(l1Key);
        uniqueCounter.setValue(l2Key);
        uniqueCounter.setCount(uniqSet);

        FlowControlConfigItem configItem = FlowControlConfigMap.get(l1Key);
        if (configItem.getAsync() == FlowControlConstant.REQUEST_MODE_ASYNC) {
            flowControlApi.uniqueCounterAsync(uniqueCounter, new FlowControlAsyncCallBack());
            return ResponseBuilder.buildResponse(EFlowControlResultCode.SUCCESS);
        } else {
            WebApiResponse<FlowControlBaseRsp> fcsResponse = flowControlApi.uniqueCounter(uniqueCounter);
            String fcKey = FlowControlKeyBuilder.buildKey(getIntervalSeconds(l1Key), l1Key, l2Key);
            return getWebApiBaseResponse(fcKey, fcsResponse);
        }
    }

    public static WebApiBaseResponse uniqueCounter(String l1Key, String l2Key, String value) {
        return uniqueCounter(l1Key, l2Key, Sets.newHashSet(value));
    }

    /**
     * Success maps to SUCCESS, OUT_OF_LIMIT marks the value as blocked, and any other error is
     * passed through unchanged.
     */
    private static WebApiBaseResponse getWebApiBaseResponse(String fcKey, WebApiResponse<FlowControlBaseRsp> fcsResponse) {
        if (fcsResponse.isSuccessful()) {
            return ResponseBuilder.buildResponse(EFlowControlResultCode.SUCCESS);

        }

        if (isOutOfLimit(fcsResponse)) {// 抛出超出异常，进行缓存标记，一定时间内不用继续请求，直接抛超出
            CacheFactory.addOutOfLimit(fcKey);
            return ResponseBuilder.buildResponse(EFlowControlResultCode.OUT_OF_LIMIT);
        }

        return fcsResponse;
    }

    public static FlowControlConfig getConfig() {
        return config;
    }

    public static void setConfig(FlowControlConfig config) {
        FlowControlClient.config = config;
    }

    /**
     * Sets the static config as a side effect; init reads the field, not the return value.
     */
    private static FlowControlConfig loadConfig(String configFile) {
        TypeReference typeReference = new TypeReference< FlowControlConfig >() {
        };
        config = (FlowControlConfig) JsonSerialize.loadJson(new File(configFile), typeReference);
        logger.info("Load config:{}", config);
        return config;
    }


    /**
     * Compares the error code only.
     */
    public static boolean isOutOfLimit(WebApiBaseResponse response) {
        if (response.getErrCode() == EFlowControlResultCode.OUT_OF_LIMIT.getErrorCode()) {
            return true;
        }
        return false;
    }

    public static int getIntervalSeconds(String key) {
        FlowControlConfigItem item = FlowControlConfigMap.get(key);
        if (item == null) {
            return -1;
        }
        return item.getIntervalSeconds();
    }

    /**
     * Being synchronized on the class makes the read, add and write on the cache entry one step
     * across threads.
     */
    public static synchronized int addCounter(String key, String value, int countSize, int batchSize) {
        Cache<String, Integer> cache = CacheFactory.getCache(key);


        if (cache == null) {
            return -1;
        }

        Integer count = cache.getIfPresent(value);
        if (count == null) {
            count = countSize;
        } else {
            count = count + countSize;
        }

        // A total equal to batchSize already triggers a flush.
        if (count < batchSize) {
            cache.put(value, count);
            return 0;
        } else {// 当计数统计达到批次量时候，向服务端提交统计请求，并将本地计数清除
            // Explicit invalidation is not an eviction, so the listener does not send this total
            // again; only a remainder below the batch is sent by the listener when it expires.
            cache.invalidate(value);
            return count;
        }
    }

    /**
     * The cached set is changed in place; when the batch is full, the same set object is
     * invalidated and returned to the caller.
     */
    public static synchronized Set<String> addUniqueCounter(String l1Key, String l2Key, Set<String> valueSet, int batchSize) {
        Cache<String, Set<String>> cache = CacheFactory.getCache(l1Key);
        if (cache == null) {
            return Sets.newHashSet();
        }

        Set<String> uniqSet = cache.getIfPresent(l2Key);
        if (uniqSet == null) {
            uniqSet = Sets.newHashSet();
        }

        uniqSet.addAll(valueSet);


        if (uniqSet.size() >= batchSize) {
            cache.invalidate(l2Key);
            return uniqSet;
        } else {
            cache.put(l2Key, uniqSet);
        }
        return Sets.newHashSet();
    }

    public static int getBatchSize(String key) {
        FlowControlConfigItem configItem = FlowControlConfigMap.get(key);
        if (configItem == null) {
            return -1;
        }
        int batchSize = configItem.getLimit();
        // Integer division with a floor of 1: limit 100 with ratio 10 gives 10, and limit 5 with
        // ratio 10 gives 0, which is raised to 1.
        batchSize = batchSize / config.getClient().getBatchSizeRatio();
        if (batchSize <= 0) {
            batchSize = 1;
        }
        return batchSize;
    }

    /**
     * 判断当前apiPath是否需要限流控制，返回对应的限流的key，如果都没有返回空
     */
    public static String getFlowControlApi(String apiPath) {
        // Tries the exact path first, then the app-wide key "api-" plus appId, and returns an
        // empty string when neither is configured.
        if (FlowControlConfigMap.keySet().contains(apiPath)) {
            return apiPath;
        }

        String allModuleApi = String.format("api-%s", config.getServer().getAppId());
        if (FlowControlConfigMap.keySet().contains(allModuleApi)) {
            return allModuleApi;
        }

        return "";
    }

    private static WebApiBaseResponse serverInit() {
        // Builds a new API client on every attempt, retries included.
        flowControlApi = new FlowControlApi(config.getClient());
        WebApiBaseResponse response = flowControlApi.init(config.getServer());

        // HTTP_ERROR becomes EXCEPTION, which can be retried; any other failure becomes FAILED,
        // which is never retried.
        if (!response.isSuccessful()) {// 失败，分普通失败和HTTP异常处理请求
            if (response.getErrCode() == EFlowControlResultCode.HTTP_ERROR.getErrorCode()) {
                initStatus = INIT_STATUS_EXCEPTION;
                initCount++;
            } else {// 普通失败，不用重新初始话，需要联系流控服务，进行检查
                initStatus = INIT_STATUS_FAILED;
            }
        } else {
            initStatus = INIT_STATUS_SUCCESS;
        }

        logger.info("Call to flowcontrol server init:{}", response);
        return response;
    }

    private static WebApiBaseResponse checkServerInit() {
        // FAILED covers both the state before init and a non-HTTP init failure.
        if (initStatus == INIT_STATUS_FAILED || (initStatus == INIT_STATUS_EXCEPTION && initCount >= 100)) { // 未初始化，配置错误，服务端未运行状态，或网络异常重试已达100次
            return ResponseBuilder.buildResponse(EFlowControlResultCode.INIT_ERROR);
        }

        // Each call made while in EXCEPTION retries init once; a failed retry raises initCount
        // through serverInit, so at most 100 attempts are made.
        if (initStatus == INIT_STATUS_EXCEPTION && initCount < 100) { // 网络异常，服务不可用状态，最多重试100次初始化
            WebApiBaseResponse response = serverInit();
            if (!response.isSuccessful()) {
                return response;
            }
        }

        return ResponseBuilder.buildResponse(EFlowControlResultCode.SUCCESS);
    }

    public static WebApiBaseResponse isAlreadyOutOfLimit(String key, String value) {
        if (!FlowControlConfigMap.containsKey(key)) {
            return ResponseBuilder.buildResponse(EFlowControlResultCode.NOT_CONFIG);
        }
        String fcKey = FlowControlKeyBuilder.buildKey(getIntervalSeconds(key), key, value);
        // A hit both rejects the call and extends the block, because CacheFactory.isOutOfLimit
        // rewrites the entry.
        if (CacheFactory.isOutOfLimit(fcKey)) {//判断是否超限，拒绝调用
            return ResponseBuilder.buildResponse(EFlowControlResultCode.OUT_OF_LIMIT);
        }
        return ResponseBuilder.buildResponse(EFlowControlResultCode.SUCCESS);
    }
}
