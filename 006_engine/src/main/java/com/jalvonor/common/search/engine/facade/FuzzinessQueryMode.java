/*
 * Maps the integer codes 1 to 4 to fuzziness modes; the constructor discards the code and
 * description, so only from gives the numbers meaning.
 */
package com.jalvonor.common.search.engine.facade;

public enum FuzzinessQueryMode {


    YES(1, "开启主动纠错模式"),
    NO(2, "关闭主动纠错模式"),
    AUTO(3, "自动主动纠错模式，即先不使用主动纠错召回，没有召回完全匹配内容，则使用主动纠错召回"),
    PREDICT(4,"Predict");


    FuzzinessQueryMode(final int code, final String desc){

    }


    public static FuzzinessQueryMode from(final int mode){

        if(mode == 1) { return YES; }
        if(mode == 2) { return NO; }
        if(mode == 3) {
            return AUTO;
        }
        if(mode == 4) {
            return PREDICT;
        }
        // Any other value, such as 0 or 5, falls back to YES.
        return YES;
    }
}
