/*
 * Receives getBarUrl's trimmed answer body, or word that none came.
 */
package com.huawei.toolbardemo.callback;

public interface BarUrlCallback {
    void onSuccess(String info);

    void onFailed();
}
