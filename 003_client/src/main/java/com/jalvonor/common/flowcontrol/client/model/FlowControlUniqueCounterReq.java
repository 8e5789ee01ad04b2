/*
 * Body of a unique-counter call. Key and value work as in the plain counter, but count carries a
 * set of items, and the tests show only distinct items raising the total: x, then {x, y}, counts
 * 2.
 */
package com.jalvonor.common.flowcontrol.client.model;

import java.util.Set;

public class FlowControlUniqueCounterReq extends FlowControlBase {

    private String key;

    private String value;

    private Set<String> count;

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

    public Set<String> getCount() {
        return count;
    }

    public void setCount(Set<String> count) {
        this.count = count;
    }
}
