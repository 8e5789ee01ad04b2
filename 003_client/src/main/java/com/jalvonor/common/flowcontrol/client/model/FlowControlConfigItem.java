/*
 * Settings for one flow-control key, as listed under flowControlList in the client's JSON config.
 * They give the window length in seconds, the limit within that window, the counting mode and
 * whether counts go out asynchronously. The test config writes them as, for example, key "count",
 * intervalSeconds 86400, limit 4, mode 1, async 0.
 */
package com.jalvonor.common.flowcontrol.client.model;

import common.base.tools.AbstractPrintable;

/**
 * 单个限流key的配置
 */
public class FlowControlConfigItem extends AbstractPrintable {

    /**
     * Name that counter calls look up; a call with a key that is not listed gets NOT_CONFIG.
     */
    private String key;

    /**
     * 统计周期,单位:秒
     */
    private int intervalSeconds;

    /**
     * 周期内的限制值
     */
    private int limit;

    /**
     * 1 计数器, 2 唯一计数器 (FlowControlConstant)
     */
    private int mode;

    /**
     * 1 异步调用 (FlowControlConstant.REQUEST_MODE_ASYNC)
     */
    private int async;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(int intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getAsync() {
        return async;
    }

    public void setAsync(int async) {
        this.async = async;
    }
}
