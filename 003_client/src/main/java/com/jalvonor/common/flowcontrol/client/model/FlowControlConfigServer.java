/*
 * Server-side configuration: the FlowControlBase fields plus a list of per-item flow control
 * settings, which stays null until it is set.
 */
package com.jalvonor.common.flowcontrol.client.model;

import java.util.List;

public class FlowControlConfigServer extends FlowControlBase {
    private List<FlowControlConfigItem> flowControlList;

    public List<FlowControlConfigItem> getFlowControlList() {
        return flowControlList;
    }

    public void setFlowControlList(List<FlowControlConfigItem> flowControlList) {
        this.flowControlList = flowControlList;
    }
}
