/*
 * Client-side tuning values with defaults: the server address, the batch size and batch time
 * ratios, the request timeout in milliseconds, and the connection pool limits. The timeout and
 * both pool limits default to 1000, the same values RestCallClient starts with.
 */
package com.jalvonor.common.flowcontrol.client.model;

import common.base.tools.AbstractPrintable;

public class FlowControlConfigClient extends AbstractPrintable {

    /**
     * 服务器地址
     */
    private String serverHost = "";

    /**
     * 批量数量阈值,单位:个 10倍于规格值
     */
    private int batchSizeRatio = 10;

    /**
     * 批量超时时间倍数
     */
    private int batchTimeRatio = 10;

    /**
     * 超时,单位:毫秒
     */
    private int timeout = 1000;

    /**
     * httpclient连接池总数
     */
    private int maxConnectionTotal = 1000;

    /**
     * httpclient连接池单路由最大数
     */
    private int maxConnectionPerRoute = 1000;


    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getBatchSizeRatio() {
        return batchSizeRatio;
    }

    public void setBatchSizeRatio(int batchSizeRatio) {
        this.batchSizeRatio = batchSizeRatio;
    }

    public int getBatchTimeRatio() {
        return batchTimeRatio;
    }

    public void setBatchTimeRatio(int batchTimeRatio) {
        this.batchTimeRatio = batchTimeRatio;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxConnectionTotal() {
        return maxConnectionTotal;
    }

    public void setMaxConnectionTotal(int maxConnectionTotal) {
        this.maxConnectionTotal = maxConnectionTotal;
    }

    public int getMaxConnectionPerRoute() {
        return maxConnectionPerRoute;
    }

    public void setMaxConnectionPerRoute(int maxConnectionPerRoute) {
        this.maxConnectionPerRoute = maxConnectionPerRoute;
    }

}
