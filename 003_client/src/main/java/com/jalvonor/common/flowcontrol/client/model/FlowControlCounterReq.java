/*
 * Body of a plain counter call: the configured key, the value counted under it (such as a client
 * id), and how many hits to add. The app identity is inherited.
 */
package com.jalvonor.common.flowcontrol.client.model;

public class FlowControlCounterReq extends FlowControlBase {

    private String key;

    private String value;

    private int count;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
