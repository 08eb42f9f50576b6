/*
 * Base for each ad channel: it keeps one AdState per AdType and turns the channel's SDK events
 * into calls on AdController. load records the callback and runs the init or load hook for each
 * supported type, and onLoaded clears the fail count and forwards through that callback so a
 * waiting request can start. startShow marks a type busy and sets the static current; onComplete,
 * onClosed, onError and onFailed all pass through endShow, which reports to AdController.finish
 * only while busy. Banner views live in a full-screen container that is created on first use and
 * stays hidden until showBanner.
 */
package com.group.gp.lt.ad.channel;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.group.gp.ad.AdManager;
import com.group.gp.logging.Logger;
import com.group.gp.lt.ad.constants.AdConstants.AdType;
import com.group.gp.lt.ad.controller.AdController;
import com.group.gp.lt.ad.listener.callback.AdLoadCallback;
import com.group.gp.lt.ad.state.AdState;

import java.util.EnumMap;
import java.util.Map;

/**
 * 广告渠道基类. 保存每种广告类型的状态, 并把渠道的事件转给 AdController.
 */
public abstract class AdChannel {
    /** 最后开始播放的渠道 */
    public static AdChannel current = null;

    /** 失败次数上限 */
    private static final int FAIL_LIMIT = 3;

    /**
     * Filled for every AdType in the constructor, so getState returns a state for any non-null
     * type.
     */
    private final Map<AdType, AdState> states = new EnumMap<AdType, AdState>(AdType.class);

    /**
     * Kept by load so update can reload with the same callback; while it is null, onLoaded only
     * logs and clears the fail count.
     */
    private AdLoadCallback loadCallback = null;

    /** Banner 容器, 在 showBanner 之前隐藏 */
    private FrameLayout container = null;

    /**
     * One fresh AdState per AdType, Null included, so each starts with failCount 0, not busy, and
     * configured true.
     */
    protected AdChannel() {
        for (AdType type : AdType.values()) {
            states.put(type, new AdState());
        }
    }

    public abstract ChannelType getChannel();

    public abstract boolean isSupported(AdType type);

    /**
     * Answers whether a show of this type can start now; AdController uses it to pick a channel
     * and to choose between starting and waiting.
     */
    public abstract boolean canShow(AdType type);

    /** 加载渠道支持的每种广告 */
    public void load(AdLoadCallback callback) {
        // Stored before the hooks run, so a load that completes inside a hook already finds the
        // callback.
        loadCallback = callback;
        // AD is the interstitial type. Each supported type gets its own hook, and the base hooks
        // only log.
        if (isSupported(AdType.AD)) {
            initInterstitial();
        }
        if (isSupported(AdType.Video)) {
            initRewardedVideo();
        }
        if (isSupported(AdType.Banner)) {
            loadBanner();
        }
    }

    /** 重新加载 */
    public void update() {
        // Passes the last callback again; before any load, that callback is null.
        load(loadCallback);
    }

    /** 支持该类型, 并且没有标记为未配置 */
    public boolean hasAd(AdType type) {
        // configured starts true and only setInitResult changes it, so a supported type counts as
        // having ads until an init reports failure.
        return isSupported(type) && getState(type).configured;
    }

    public boolean isOverFailLimit(AdType type) {
        // With FAIL_LIMIT 3, the third error or no-fill in a row puts the type over the limit,
        // because a successful onLoaded resets the count to 0.
        return getState(type).failCount >= FAIL_LIMIT;
    }

    public AdState getState(AdType type) {
        return states.get(type);
    }

    public boolean isBusy(AdType type) {
        return getState(type).busy;
    }

    public void setInitResult(AdType type, boolean result) {
        getState(type).configured = result;
    }

    /** 开始播放 */
    public void startShow(int code, AdType type, String name) {
        // Marking the type busy arms endShow; a close or error that arrives without startShow is
        // never reported to AdController.
        getState(type).busy = true;
        current = this;
        Logger.logInfo(name + " 开始播放 " + type + " : " + code);
    }

    public void onLoaded(AdType type, String name) {
        // A successful load ends the run of failures that isOverFailLimit counts.
        getState(type).failCount = 0;
        Logger.logInfo(name + " " + type + " 加载成功");
        if (loadCallback != null) {
            loadCallback.onLoaded(getChannel(), type);
        }
    }

    public void onError(AdType type, String code) {
        Logger.logInfo(getChannel().GetName() + " " + type + " 出错 : " + code);
        fail(type);
    }

    /** 没有填充 */
    public void onFailed(AdType type) {
        Logger.logInfo(getChannel().GetName() + " " + type + " 没有填充");
        fail(type);
    }

    /**
     * Shared by onError and onFailed: the count rises even when nothing is busy, while endShow
     * reports only if a show was started.
     */
    private void fail(AdType type) {
        getState(type).failCount++;
        endShow(type, false);
    }

    /** 取消该渠道该类型的请求 */
    public void cancel(AdType type) {
        Logger.logInfo(getChannel().GetName() + " " + type + " 取消");
        // Unlike endShow, this ignores busy; AdController.finish still acts only if the current
        // request of this type is on this channel.
        AdController.getInstance().finish(getChannel(), type, false);
    }

    /** 播放完成, 请求成功 */
    public void onComplete(AdType type) {
        endShow(type, true);
    }

    /** 关闭; 没有完成的请求失败 */
    public void onClosed(AdType type) {
        endShow(type, false);
    }

    private void endShow(AdType type, boolean success) {
        AdState state = getState(type);
        // The busy check lets a show report once: for example, onComplete then onClosed gives one
        // success, because the second call finds busy false.
        if (state.busy) {
            state.busy = false;
            AdController.getInstance().finish(getChannel(), type, success);
        }
    }

    /**
     * These event hooks only log; they change no state and report nothing to AdController.
     */
    public void onShown(AdType type) {
        Logger.logInfo(getChannel().GetName() + " " + type + " 显示");
    }

    public void onImpression(AdType type, String name) {
        Logger.logInfo(name + " " + type + " 展示");
    }

    public void onClicked(AdType type, String name) {
        Logger.logInfo(name + " " + type + " 点击");
    }

    public void onReward(AdType type, String name) {
        Logger.logInfo(name + " " + type + " 奖励");
    }

    public void onLoadEnd(AdType type, String name) {
        Logger.logInfo(name + " " + type + " 加载结束");
    }

    public void initInterstitial() {
        Logger.logInfo(getChannel().GetName() + " 初始化插屏");
    }

    public void initRewardedVideo() {
        Logger.logInfo(getChannel().GetName() + " 初始化视频");
    }

    public void loadBanner() {
        Logger.logInfo(getChannel().GetName() + " 加载Banner");
    }

    public void showInterstitial(int slotId) {
        Logger.logInfo(getChannel().GetName() + " 显示插屏 " + slotId);
    }

    public void showVideo(int slotId) {
        Logger.logInfo(getChannel().GetName() + " 显示视频 " + slotId);
    }

    public void showBanner(int slotId) {
        Logger.logInfo(getChannel().GetName() + " 显示Banner " + slotId);
        // Makes the container visible, creating it through getContainer on first use;
        // destroyBanner hides it again.
        getContainer().setVisibility(View.VISIBLE);
    }

    /** 移除容器里的 Banner, 并隐藏容器直到下次 showBanner */
    public void destroyBanner() {
        // Does nothing for a channel that never built a container, so hideAll can call it on every
        // channel without creating views.
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** 本渠道的 Banner 容器, 第一次使用时盖在活动的内容上 */
    public FrameLayout getContainer() {
        if (container == null) {
            // Uses the activity AdManager holds at the first call; the container stays attached to
            // that activity from then on.
            Activity activity = AdManager.getActivity();
            container = new FrameLayout(activity);
            container.setVisibility(View.GONE);
            activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return container;
    }

    /**
     * Banner 位置, 按手机键盘排列: 1 左上, 2 上中, 3 右上, 4 左中, 5 中间, 6 右中, 7 左下, 8 下中, 9 右下;
     * 其他数字为下中
     */
    public int gravityOf(int pos) {
        // For example, pos 3 gives TOP|RIGHT. Pos 8, 0 or any other unlisted number takes the
        // default BOTTOM|CENTER_HORIZONTAL, so 8 needs no case of its own.
        switch (pos) {
            case 1:
                return Gravity.TOP | Gravity.LEFT;
            case 2:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case 3:
                return Gravity.TOP | Gravity.RIGHT;
            case 4:
                return Gravity.CENTER_VERTICAL | Gravity.LEFT;
            case 5:
                return Gravity.CENTER;
            case 6:
                return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            case 7:
                return Gravity.BOTTOM | Gravity.LEFT;
            case 9:
                return Gravity.BOTTOM | Gravity.RIGHT;
            default:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
    }
}
