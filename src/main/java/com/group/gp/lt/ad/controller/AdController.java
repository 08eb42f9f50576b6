/*
 * Routes ad requests to channels. show makes the request the one current request for its type,
 * fails any request it replaces, then picks a channel and either starts it or parks the request in
 * waiting with a progress shown. onLoaded starts a parked request when its channel loads,
 * switchChannel moves a request to another channel, and finish removes a request and reports the
 * outcome to its listener. The maps and the instance have no locking; AdLoadCallback posts its
 * calls to the main thread.
 */
package com.group.gp.lt.ad.controller;

import com.group.gp.ad.AdManager;
import com.group.gp.logging.Logger;
import com.group.gp.lt.ad.channel.AdChannel;
import com.group.gp.lt.ad.channel.AdChannelRouter;
import com.group.gp.lt.ad.channel.ChannelType;
import com.group.gp.lt.ad.constants.AdConstants.AdType;
import com.group.gp.lt.ad.model.AdConfig;
import com.group.gp.lt.ad.model.AdRequest2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告控制器: 读取广告位配置, 为请求选择渠道, 并把渠道的结果告诉请求的回调.
 * 每种广告类型同时只有一个请求: 新的请求取代还没结束的请求, 被取代的请求失败.
 */
public class AdController {
    /**
     * Created lazily by getInstance, without locking.
     */
    private static AdController instance = null;

    /** cha.chg 中的广告位 */
    private final List<AdConfig> slots = new ArrayList<AdConfig>();

    /** 每个广告位启动以来的显示次数 */
    private final Map<Integer, Integer> showCounts = new HashMap<Integer, Integer>();

    /** 每种类型正在进行的请求 */
    private final Map<AdType, AdRequest2> requests = new EnumMap<AdType, AdRequest2>(AdType.class);

    /** 正在等待渠道加载的请求 */
    private final Map<AdType, AdRequest2> waiting = new EnumMap<AdType, AdRequest2>(AdType.class);

    private AdController() {
        try {
            // slots is JSON text. An entry that fails to parse stops the loop there, keeping the
            // slots read before it; for example, an unknown adType makes valueOf throw.
            JSONArray array = new JSONArray(com.group.gp.lt.ad.config.AdConfig.getValue("slots", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AdConfig config = new AdConfig();
                config.slotId = item.getInt("slotId");
                // adType must match an AdType name exactly, for example "Video"; a missing channel
                // becomes Null, meaning any channel.
                config.adType = AdType.valueOf(item.getString("adType"));
                config.channel = ChannelType.valueOf(item.optString("channel", "Null"));
                // probability defaults to 1000 and maxShowCount to 0 when absent.
                config.probability = item.optInt("probability", 1000);
                config.maxShowCount = item.optInt("maxShowCount", 0);
                slots.add(config);
            }
        } catch (Exception e) {
            Logger.logWarning("广告位配置读取失败");
            Logger.logException(e);
        }
    }

    public static AdController getInstance() {
        if (instance == null) {
            instance = new AdController();
        }
        return instance;
    }

    /** 广告位配置, 没有时返回 null */
    public AdConfig getConfig(int slotId) {
        // Linear search; when slotIds repeat, the first entry wins.
        for (AdConfig config : slots) {
            if (config.slotId == slotId) {
                return config;
            }
        }
        return null;
    }

    public int getShowCount(int slotId) {
        // A slot never started counts 0; counts live only in memory for this instance.
        Integer count = showCounts.get(slotId);
        return count == null ? 0 : count;
    }

    /** 是否有该类型的广告位; Null 表示任何广告位 */
    public boolean hasAdType(AdType type) {
        for (AdConfig config : slots) {
            // Null matches as soon as any slot exists, so an empty slots list gives false.
            if (type == AdType.Null || config.adType == type) {
                return true;
            }
        }
        return false;
    }

    /** 关闭所有渠道的 Banner */
    public void hideAll() {
        // Visits every ChannelType, Null and unity included; both map to the router's shared
        // channel, whose destroyBanner does nothing without a container.
        for (ChannelType type : ChannelType.values()) {
            AdChannelRouter.getChannel(type).destroyBanner();
        }
    }

    /**
     * All three entry points share show; the type comes from request.adType, not from which method
     * was called.
     */
    public void showInterstitial(AdRequest2 request) {
        show(request);
    }

    public void showVideo(AdRequest2 request) {
        show(request);
    }

    public void showBanner(AdRequest2 request) {
        show(request);
    }

    private void show(AdRequest2 request) {
        AdType type = request.adType;
        // put returns the replaced request. From here the new one is current, so later events for
        // the old one no longer match in finish.
        AdRequest2 previous = requests.put(type, request);
        // Drops any parked request of this type and hides its progress, using the channel recorded
        // on the replaced request.
        if (waiting.remove(type) != null) {
            AdManager.hideProgress(previous.channel, type);
        }
        if (previous != null) {
            // The replaced request fails before the new one is handled.
            report(previous, false);
        }
        AdChannel channel = null;
        // An explicit channel is kept even when it cannot show yet, unless fallback finds another
        // that can. For example, if facebook is not ready and admob is, fallback moves the request
        // to admob; without fallback it waits on facebook.
        if (request.channel != ChannelType.Null) {
            channel = AdChannelRouter.getChannel(request.channel);
            if (!channel.canShow(type) && request.fallback) {
                AdChannel other = firstCanShow(type, request.channel);
                if (other != null) {
                    channel = other;
                }
            }
        } else {
            // Null means no preference: the first channel in ChannelType order that can show.
            channel = firstCanShow(type);
        }
        // Only the Null branch can reach this, since an explicit channel is never null even when
        // it cannot show.
        if (channel == null) {
            Logger.logInfo("没有渠道可以显示 " + type);
            requests.remove(type);
            report(request, false);
            return;
        }
        // Records the channel actually chosen, because finish and onLoaded match events against
        // it.
        request.channel = channel.getChannel();
        // A channel that cannot show yet is waited on; its later onLoaded starts the request.
        if (channel.canShow(type)) {
            start(channel, request);
        } else {
            Logger.logInfo(request.channel + " 的 " + type + " 还没有加载, 等待");
            waiting.put(type, request);
            AdManager.showProgress(request.channel, type);
        }
    }

    /** 渠道加载完成: 等待该渠道和类型的请求开始播放 */
    public void onLoaded(ChannelType channel, AdType type) {
        // Loads of other channels, or of a type with no parked request, are ignored.
        AdRequest2 request = waiting.get(type);
        if (request != null && request.channel == channel) {
            waiting.remove(type);
            AdManager.hideProgress(channel, type);
            // Goes through start, so the show count grows only when the ad is actually started.
            start(AdChannelRouter.getChannel(channel), request);
        }
    }

    /** 把该类型的请求换到 channel 和请求所在渠道以外第一个可以显示的渠道 */
    public void switchChannel(ChannelType channel, AdType type) {
        AdRequest2 request = requests.get(type);
        if (request == null) {
            return;
        }
        // Excludes both the given channel and the request's current one, which may differ.
        AdChannel next = firstCanShow(type, channel, request.channel);
        if (next == null) {
            Logger.logInfo("没有其他渠道可以显示 " + type);
            // finish matches on request.channel, so the request ends even when the channel
            // argument names another channel.
            finish(request.channel, type, false);
            return;
        }
        Logger.logInfo(type + " 从 " + request.channel + " 切换到 " + next.getChannel());
        // Uses play rather than start, so a switch does not count as another show for the slot.
        request.channel = next.getChannel();
        play(next, request);
    }

    /** 结束该渠道该类型的请求 */
    public void finish(ChannelType channel, AdType type, boolean success) {
        AdRequest2 request = requests.get(type);
        // The channel must match. For example, if admob closes after the request moved to
        // facebook, nothing is reported, and an event for a replaced request is ignored as well.
        if (request != null && request.channel == channel) {
            requests.remove(type);
            // Also drops a parked entry, so a later onLoaded cannot start a request that is
            // already finished.
            waiting.remove(type);
            report(request, success);
        }
    }

    private AdChannel firstCanShow(AdType type, ChannelType... excluded) {
        // Declaration order is Null, admob, applovin, facebook, unity; Null and unity can never
        // show, so admob is tried first.
        for (ChannelType channelType : ChannelType.values()) {
            AdChannel channel = AdChannelRouter.getChannel(channelType);
            if (!Arrays.asList(excluded).contains(channelType) && channel.canShow(type)) {
                return channel;
            }
        }
        return null;
    }

    private void start(AdChannel channel, AdRequest2 request) {
        // Counted once per start, before the channel is asked to play.
        showCounts.put(request.slotId, getShowCount(request.slotId) + 1);
        play(channel, request);
    }

    private void play(AdChannel channel, AdRequest2 request) {
        // Set before the channel's show hook runs, so current names the channel that was asked to
        // show.
        AdChannel.current = channel;
        switch (request.adType) {
            case AD:
                channel.showInterstitial(request.slotId);
                break;
            case Video:
                channel.showVideo(request.slotId);
                break;
            case Banner:
                channel.showBanner(request.slotId);
                break;
            // For type Null nothing is shown, and the request stays current until it is replaced
            // or finished.
            default:
                break;
        }
    }

    private void report(AdRequest2 request, boolean success) {
        Logger.logInfo("广告位" + request.slotId + " " + request.adType + (success ? " 成功" : " 失败"));
        // A request without a listener finishes silently; a listener receives AdType.value, for
        // example 2 for Video.
        if (request.listener != null) {
            if (success) {
                request.listener.onSuccess(request.adType.value);
            } else {
                request.listener.onFailed(request.adType.value);
            }
        }
    }
}
