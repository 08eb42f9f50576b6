package com.group.gp.lt.ad.listener;

/**
 * 游戏实现的广告结果回调, 参数是 AdType 的 value
 */
public interface AdListener2 {
    void onSuccess(int adType);

    void onFailed(int adType);

    void onLimitReached(int adType);
}
