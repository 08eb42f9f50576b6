/*
 * Single-method callback that AdOperationManager invokes on the main thread.
 */
package com.group.gp.lt.ad.channel.adoperation;

/**
 * 运营参数允许显示插屏时回调
 */
public interface AdOperationCallback {
    void onCanShow();
}
