/*
 * Logs block-cache entries that Guava removes through expiry, recording which value was released
 * and how many times it was counted while blocked.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.cache;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BlockCache的移除监听，监听移除事件，以帮忙确认连续请求，确实下了缓存，
 * 也就是说当超过限流后，起码在BlockCache缓存存活时间内，没有对该Key的调用，
 * 以免出现错漏现象
 */
public class FlowControlBlockCacheRemoveListener implements RemovalListener<String, Integer> {

    private static Logger logger = LoggerFactory
            .getLogger(FlowControlBlockCacheRemoveListener.class);


    @Override
    public void onRemoval(RemovalNotification<String, Integer> notification) {

        // wasEvicted is false for explicit removal and replacement, so the puts in CacheFactory
        // that overwrite a count are not logged.
        if (notification.wasEvicted()) {
            logger.info("FlowControlBlock remove:{}-{}",
                    notification.getKey(), notification.getValue());
        }
    }
}
