/*
 * Response payload that adds a first-level key and a second-level key to the FlowControlBase
 * fields; ResponseBuilder.buildResponseOutOfLimit fills both along with the appId.
 */
package com.jalvonor.common.flowcontrol.client.model;

public class FlowControlBaseRsp extends FlowControlBase {

    /**
     * 1级关联ID,如用户ID,GPS
     */
    private String l1Key;

    /**
     * 2级关联ID, 如pId,gId等
     */
    private String l2Key;


    public String getL1Key() {
        return l1Key;
    }

    public void setL1Key(String l1Key) {
        this.l1Key = l1Key;
    }

    public String getL2Key() {
        return l2Key;
    }

    public void setL2Key(String l2Key) {
        this.l2Key = l2Key;
    }
}
