/*
 * Receives getLayoutParam's parsed toolbar size and margins, or its failure.
 */
package com.huawei.toolbardemo.callback;

public interface CallBack {
    void onSuccess(ParamInfo info);

    void onFailed();
}
