/*
 * Keeps process-wide static Guava caches for the flow-control client: one cache per configured
 * key, which holds local counts per value and expires them a fixed time after their last write,
 * and one shared block cache of values the server has already rejected as over the limit.
 * initCache builds both from the loaded config, sizing the block cache from the longest interval.
 * When a per-key entry expires, FlowControlCacheRemoveListener hands its count to the server.
 * isOutOfLimit reads the block cache before each request, and addOutOfLimit fills it after the
 * server reports the limit exceeded.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.jalvonor.common.flowcontrol.client.model.FlowControlConfig;
import com.jalvonor.common.flowcontrol.client.model.FlowControlConfigItem;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每个key的本地缓存，缓存都设定了失效时间，当缓存失效时候，执行在Server端的归纳操作
 */
public class CacheFactory {
    private static Logger logger = LoggerFactory.getLogger(CacheFactory.class);
    /**
     * Keyed by configuration key; createCache only adds entries, so a key seen twice keeps its
     * first cache and that cache's expiry.
     */
    private static Map<String, Cache> cacheMap = Maps.newHashMap();
    /**
     * Stays null until createBlockCache runs, so initCache must be called before isOutOfLimit or
     * addOutOfLimit.
     */
    private static Cache<String, Integer> blockCache = null;

    public static Map<String, Cache> getCacheMap() {
        return cacheMap;
    }

    public static void setCacheMap(Map<String, Cache> cacheMap) {
        CacheFactory.cacheMap = cacheMap;
    }

    public static Cache createCache(FlowControlConfigItem configItem, int batchTImeRatio) {
        String key = configItem.getKey();
        Cache cache = cacheMap.get(key);
        if (cache == null) {
            // Entries live for the interval divided by the ratio, using integer division with a
            // floor of 1 second; interval 60 with ratio 4 gives 15 s, and interval 3 with ratio 4
            // gives 0, which is raised to 1.
            int batchTime = (configItem.getIntervalSeconds()) / batchTImeRatio;
            if (batchTime < 1) {
                batchTime = 1;
            }

            // expireAfterWrite restarts an entry's timer on every put; the listener is given the
            // key and mode so that an expiry reaches the matching server counter.
            cache = CacheBuilder.newBuilder()
                    .expireAfterWrite(batchTime, TimeUnit.SECONDS)
                    .removalListener(new FlowControlCacheRemoveListener(key, configItem.getMode()))
                    .build();
            cacheMap.put(key, cache);
        }
        return cache;
    }

    public static Cache getCache(String key) {
        return cacheMap.get(key);
    }

    /**
     * 缓存被限流Key，缓存失效之后，打印出日志，确认
     */
    public static Cache<String, Integer> createBlockCache(int blockExpireSeconds) {
        // The first call fixes the expiry; later calls return the existing cache and ignore their
        // argument.
        if (blockCache != null) {
            return blockCache;
        }

        // With expireAfterAccess, every getIfPresent or put extends an entry's life, so a value
        // stays blocked while it keeps being requested within the window.
        blockCache = CacheBuilder.newBuilder()
                .expireAfterAccess(blockExpireSeconds, TimeUnit.SECONDS)
                .removalListener(new FlowControlBlockCacheRemoveListener())
                .build();
        return blockCache;
    }

    public static Cache<String, Integer> getBlockCache() {
        if (blockCache != null) {
            return blockCache;
        }
        return null;
    }


    public static void initCache(FlowControlConfig config) {
        int maxIntervalSeconds = 0; // 记录最大缓存时长，为了生成BlockCache
        for (FlowControlConfigItem item : config.getServer().getFlowControlList()) {
            if (item.getIntervalSeconds() > maxIntervalSeconds) {
                maxIntervalSeconds = item.getIntervalSeconds();
            }
            // An empty item list leaves maxIntervalSeconds at 0 for the block cache.
            createCache(item, config.getClient().getBatchTimeRatio());
        }

        // 根据最大时长的两倍，创建BlockCache，是在超出限流后需要将在本段时间内的请求忽略掉
        createBlockCache(maxIntervalSeconds * 2);
    }

    /**
     * 当超过限流之后，将key缓存下来，在缓存过程中将该key缓存时长刷新，
     * 当一段时间内没有对该key的访问后，缓存将失效，删除缓存
     */
    public static boolean isOutOfLimit(String key) {
        // This lookup is itself an access, so each blocked call extends the block; the count goes
        // up and is logged, so an entry stored as 1 reads 2, then 3, over two blocked calls.
        Integer count = blockCache.getIfPresent(key);
        if (count == null) {
            return false;
        }
        count = count + 1;
        blockCache.put(key, count);
        logger.info("Key[{}] is out of limit current[{}]", key, count);
        return true;
    }

    /**
     * Starts a value at 1 on its first rejection by the server, or adds one to its stored count.
     */
    public static void addOutOfLimit(String key) {
        Integer count = blockCache.getIfPresent(key);

        if (count == null) {
            count = 1;
        } else {
            count = count + 1;
        }
        blockCache.put(key, count);
    }

}
