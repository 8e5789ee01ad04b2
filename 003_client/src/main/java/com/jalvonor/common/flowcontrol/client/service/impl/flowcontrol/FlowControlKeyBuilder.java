/*
 * Builds the out-of-limit cache key. For example, interval 60 at second 125 gives period 2 and the
 * key login#a#2. An interval of 0 or less counts as 1.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.flowcontrol;

/**
 * 超限缓存的key: 限流key, 值及当前统计周期(与服务端按intervalSeconds对齐的周期一致), 进入下一周期后key随之改变
 */
public class FlowControlKeyBuilder {

    public static String buildKey(int intervalSeconds, String key, String value) {
        long period = System.currentTimeMillis() / 1000 / Math.max(intervalSeconds, 1);
        return key + "#" + value + "#" + period;
    }
}
