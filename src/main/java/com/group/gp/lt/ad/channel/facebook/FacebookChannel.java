/*
 * Adapts the Facebook Audience Network SDK to AdChannel for interstitial, rewarded video and
 * banner ads, as an eagerly created singleton. Placement ids come from AdConfig at init; an empty
 * id reports a failed init and keeps canShow false for that type. Loads, banner creation and
 * reloads run on a main-thread Handler keyed by the MSG_ constants plus code 5. SDK listeners feed
 * the base class callbacks and queue the next load after a close or, below a fail limit, after an
 * error. Show calls are debounced for 2 seconds by flags cleared on short-lived threads, and a
 * background thread re-creates the interstitial about 30 seconds after it loads.
 */
package com.group.gp.lt.ad.channel.facebook;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.group.gp.logging.Logger;
import com.group.gp.ad.AdManager;
import com.group.gp.lt.ad.channel.AdChannel;
import com.group.gp.lt.ad.channel.ChannelType;
import com.group.gp.lt.ad.config.AdConfig;
import com.group.gp.lt.ad.constants.AdConstants;

public class FacebookChannel extends AdChannel {
    private static FacebookChannel instance = new FacebookChannel();
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    private AdView bannerAdView;
    /**
     * Empty means not configured, and canShow(AD) then returns false; it is read again on every
     * initInterstitial.
     */
    String interstitialPlacementId = "";
    /**
     * Debounce flags set by the show methods and cleared by a separate thread 2 s later.
     */
    private boolean interstitialRequested = false, videoRequested = false, bannerRequested = false;
    /**
     * Empty until a non-empty fbVideoId is read; once set, initRewardedVideo returns at once.
     */
    private String videoPlacementId = "";
    /**
     * False from onInterstitialDisplayed to onInterstitialDismissed; while false, showInterstitial
     * skips showing.
     */
    private boolean canShowInterstitial = true;
    /**
     * Time of the first load since the last refresh, 0 when none; written from the SDK listener
     * and read and reset by the refresh thread, hence volatile.
     */
    private volatile long adLoadedTime = 0;

    /**
     * Whether the refresh thread has been started; it is started once.
     */
    private boolean autoRefreshStarted = false;

    private FacebookChannel() {

    }

    public static FacebookChannel getInstance() {
        return instance;
    }

    @Override
    public void initRewardedVideo() {
        super.initRewardedVideo();
        if (!"".equals(videoPlacementId))
            return;
        videoPlacementId = AdConfig.getValue("fbVideoId", "");
        Logger.logInfo("Facebook 开始初始化:" + videoPlacementId);
        // With no id, videoPlacementId stays empty, so a later call reads the config again.
        if (("").equals(videoPlacementId)) {
            Logger.logInfo("[InitVideo]Facebook 插屏没有配置cha.chg");
            setInitResult(AdConstants.AdType.Video, false);
            return;
        }
        rewardedVideoAd = new RewardedVideoAd(AdManager.getActivity(), videoPlacementId);
        rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                Logger.logInfo("onError:" + adError.getErrorMessage());

                // Schedules a reload 30 s later while the video failCount is below 3, before this
                // failure is reported.
                if (getState(AdConstants.AdType.Video).failCount < 3) {
                    getHandler().sendEmptyMessageDelayed(MSG_VIDEO, 30 * 1000);
                }
                // NO_FILL counts as a failed load and any other code as an error; both then end
                // the load with onLoadEnd.
                if (AdError.NO_FILL.getErrorCode() == adError.getErrorCode()) {
                    onFailed(AdConstants.AdType.Video);
                } else {
                    // Qualified with FacebookChannel.this because inside the listener the plain
                    // name would resolve to the listener's own onError.
                    FacebookChannel.this.onError(AdConstants.AdType.Video, adError.getErrorCode() + "");
                }
                onLoadEnd(AdConstants.AdType.Video, "facebook");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.logInfo("onAdLoaded:" + ad.getPlacementId());
                onLoaded(AdConstants.AdType.Video, "facebook");
            }

            @Override
            public void onAdClicked(Ad ad) {
                Logger.logInfo("onAdClicked:" + ad.getPlacementId());
                onClicked(AdConstants.AdType.Video, "facebook");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.logInfo("onInterstitialDisplayed:" + ad.getPlacementId());
                // Shown and impression are both reported from the SDK's impression logging
                // callback.
                onShown(AdConstants.AdType.Video);
                onImpression(AdConstants.AdType.Video, "facebook");
            }

            @Override
            public void onRewardedVideoCompleted() {
                onComplete(AdConstants.AdType.Video);
            }

            @Override
            public void onRewardedVideoClosed() {
                onClosed(AdConstants.AdType.Video);
                // Closing queues the next video load at once.
                getHandler().sendEmptyMessage(MSG_VIDEO);
            }
        });
        getHandler().sendEmptyMessage(MSG_VIDEO);
    }

    @Override
    public void initInterstitial() {
        super.initInterstitial();
        // No already-initialized guard: each call, including message 5 from the refresh thread,
        // replaces interstitialAd and queues a new load; the refresh thread is started only once.
        interstitialPlacementId = AdConfig.getValue("fbPlacementId", "");
        Logger.logInfo("Facebook 开始初始化:" + interstitialPlacementId);
        if (("").equals(interstitialPlacementId)) {
            Logger.logInfo("[InitAd]Facebook 插屏没有配置cha.chg");
            setInitResult(AdConstants.AdType.AD, false);
            return;
        }
        // Each call builds a new ad object with the current id, replacing any previous one.
        interstitialAd = new InterstitialAd(AdManager.getActivity(), interstitialPlacementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                canShowInterstitial = false;
                Logger.logInfo("onInterstitialDisplayed:" + ad.getPlacementId());
                onShown(AdConstants.AdType.AD);
                onImpression(AdConstants.AdType.AD, "facebook");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Logger.logInfo("onInterstitialDismissed:" + ad.getPlacementId());
                canShowInterstitial = true;
                onComplete(AdConstants.AdType.AD);
                onClosed(AdConstants.AdType.AD);
                getHandler().sendEmptyMessage(MSG_INTER);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Logger.logInfo("onError:" + ad.getPlacementId() + " , " + adError.getErrorCode() + " , " + adError.getErrorMessage());
                if (getState(AdConstants.AdType.AD).failCount < 3) {
                    getHandler().sendEmptyMessageDelayed(MSG_INTER, 30 * 1000);
                }
                if (AdError.NO_FILL.getErrorCode() == adError.getErrorCode()) {
                    onFailed(AdConstants.AdType.AD);
                } else {
                    FacebookChannel.this.onError(AdConstants.AdType.AD, adError.getErrorCode() + "");
                }
                onLoadEnd(AdConstants.AdType.AD, "facebook");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.logInfo("onAdLoaded:" + ad.getPlacementId());
                onLoaded(AdConstants.AdType.AD, "facebook");
                // Only the first load since the last refresh is stamped, so later loads don't push
                // the 30 s refresh back.
                if (adLoadedTime == 0) {
                    adLoadedTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                Logger.logInfo("onAdClicked:" + ad.getPlacementId());
                onClicked(AdConstants.AdType.AD, "facebook");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.logInfo("onLoggingImpression:" + ad.getPlacementId());
            }
        });
        getHandler().sendEmptyMessage(MSG_INTER);
        startAutoRefresh();
    }

    // Re-initializes the interstitial 30 seconds after it was loaded
    private void startAutoRefresh() {
        if (autoRefreshStarted)
            return;
        autoRefreshStarted = true;
        new Thread() {
            @Override
            public void run() {
                // Runs for the life of the process with no stop condition.
                while (true) {
                    // Trace: with a load at time 0 and a check every 6 s, message 5 goes out
                    // between 30 and 36 s later; resetting adLoadedTime to 0 first stops repeats
                    // until the new interstitial loads.
                    if (adLoadedTime > 0 && System.currentTimeMillis() - adLoadedTime >= 30 * 1000) {
                        adLoadedTime = 0;
                        Logger.logError("facebook开始自动刷新");
                        getHandler().sendEmptyMessage(5);
                    }
                    try {
                        Thread.sleep(6000);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }
        }.start();
    }

    /**
     * Empty until a non-empty facebookBanner id is read; canShow(Banner) requires it.
     */
    private String bannerPlacementId = "";

    @Override
    public void loadBanner() {
        super.loadBanner();
        // Same guard as video: runs once per configured banner id, but builds the banner again
        // after destroyBanner.
        if (!"".equals(bannerPlacementId)) {
            // Creation is queued only when no view exists and none is already queued.
            if (null == bannerAdView && !getHandler().hasMessages(MSG_LOAD_BANNER))
                getHandler().sendEmptyMessage(MSG_LOAD_BANNER);
            return;
        }
        bannerPlacementId = AdConfig.getValue("facebookBanner", "");
        Logger.logInfo("Facebook 横幅开始初始化 :" + bannerPlacementId);
        // With no id, bannerPlacementId stays empty, so the next call reads the config again.
        if (bannerPlacementId.equals("")) {
            Logger.logInfo("[InitBanner]Facebook 插屏没有配置cha.chg");
            setInitResult(AdConstants.AdType.Banner, false);
        } else {
            getHandler().sendEmptyMessage(MSG_LOAD_BANNER);
        }
    }

    private void createBanner() {
        float density = AdManager.getActivity().getResources().getDisplayMetrics().density;
        // 320x50 dp in pixels; with density 3.0 that is 960x150 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density));
        // bannerPos from AdConfig (default 9) is parsed as an integer and mapped to a gravity; a
        // non-numeric value makes Integer.parseInt throw.
        layoutParams.gravity = gravityOf(Integer.parseInt(AdConfig.getValue("bannerPos", "9")));
        // No load is started here; the view is first loaded by message MSG_RELOAD_BANNER, queued
        // by showBanner.
        bannerAdView = new AdView(AdManager.getActivity(), bannerPlacementId, AdSize.BANNER_HEIGHT_50);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Reloads 30 s later while the banner failCount is below 3.
                if (getState(AdConstants.AdType.Banner).failCount < 3)
                    getHandler().sendEmptyMessageDelayed(MSG_RELOAD_BANNER, 30 * 1000);
                Logger.logInfo(getChannel().GetName() + " Banner onError : " + ad.getPlacementId() + " , " + adError.getErrorCode() + " , " + adError.getErrorMessage());
                FacebookChannel.this.onError(AdConstants.AdType.Banner, adError.getErrorMessage());
                onLoadEnd(AdConstants.AdType.Banner, "facebook");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.logInfo(getChannel().GetName() + " Banner onAdLoaded : " + ad.getPlacementId());
                onLoaded(AdConstants.AdType.Banner, "facebook");
                // Impression and complete are reported as soon as the banner loads, not from
                // onLoggingImpression.
                onImpression(AdConstants.AdType.Banner, "facebook");
                onComplete(AdConstants.AdType.Banner);
            }

            @Override
            public void onAdClicked(Ad ad) {
                onClicked(AdConstants.AdType.Banner, "facebook");
                Logger.logInfo(getChannel().GetName() + " Banner onAdClicked : " + ad.getPlacementId());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.logInfo(getChannel().GetName() + " Banner onLoggingImpression : " + ad.getPlacementId());
            }
        });
        getContainer().addView(bannerAdView, layoutParams);
    }

    @Override
    public void showInterstitial(int slotId) {
        // super.showInterstitial runs even for debounced calls; only the rest of the method is
        // skipped.
        super.showInterstitial(slotId);
        if (interstitialRequested)
            return;
        interstitialRequested = true;
        // Ignore further requests for 2 seconds
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    interstitialRequested = false;
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }.start();
        startShow(1, AdConstants.AdType.AD, "facebook");
        Logger.logError(canShowInterstitial + "");
        try {
            // While canShowInterstitial is false, nothing is shown and no error is reported.
            if (canShowInterstitial) {
                if (null != interstitialAd && interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                } else {
                    // Not loaded: the error is reported and a load is queued 10 ms later.
                    onError(AdConstants.AdType.AD, "");
                    getHandler().sendEmptyMessageDelayed(MSG_INTER, 10);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void showVideo(int slotId) {
        super.showVideo(slotId);
        // A repeat call within 2 s hands video to the unity channel instead of showing here.
        if (videoRequested) {
            AdManager.switchChannel(ChannelType.unity, AdConstants.AdType.Video);
            return;
        }
        videoRequested = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    videoRequested = false;
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }.start();
        startShow(1, AdConstants.AdType.Video, "facebook");
        if (null != rewardedVideoAd && rewardedVideoAd.isAdLoaded()) {
            try {
                // An IllegalStateException from show is only logged; no error callback is reported
                // for it.
                rewardedVideoAd.show();
            }catch (IllegalStateException e){
                Logger.logException(e);
            }
        } else {
            // Not loaded: reports the error, queues a load 10 ms later and hands this show to the
            // unity channel.
            onError(AdConstants.AdType.Video, "");
            getHandler().sendEmptyMessageDelayed(MSG_VIDEO, 10);
            AdManager.switchChannel(ChannelType.unity, AdConstants.AdType.Video);
        }
    }

    @Override
    public void showBanner(int slotId) {
        super.showBanner(slotId);
        if (bannerRequested)
            return;
        bannerRequested = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    bannerRequested = false;
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }.start();
        startShow(1, AdConstants.AdType.Banner, "facebook");
        if (null == bannerAdView) {
            loadBanner();
        }
        // Delayed 10 ms so that a creation message queued by loadBanner runs first and
        // loadBannerAd finds the new view.
        getHandler().sendEmptyMessageDelayed(MSG_RELOAD_BANNER, 10);
    }

    @Override
    public void destroyBanner() {
        super.destroyBanner();
        if (null != bannerAdView) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
    }

    /**
     * Message codes for getHandler; code 5, the interstitial re-init sent by the refresh thread,
     * has no named constant.
     */
    private final int MSG_INTER = 1, MSG_RELOAD_BANNER = 2, MSG_LOAD_BANNER = 3, MSG_VIDEO = 4;

    /**
     * Main-thread targets of the handler messages; this one and loadVideoAd skip quietly when
     * their ad object doesn't exist yet.
     */
    private void loadInterstitialAd() {
        if (null != interstitialAd)
            interstitialAd.loadAd();
    }

    private void loadVideoAd() {
        if (null != rewardedVideoAd) {
            rewardedVideoAd.loadAd();
        }
    }

    private void loadBannerAd() {
        // The catch also covers bannerAdView being null.
        try {
            bannerAdView.loadAd();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private Handler handler = null;

    // Runs ad work on the main thread; message 5 re-initializes the interstitial
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {

                @Override
                public void dispatchMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_INTER:
                            loadInterstitialAd();
                            break;
                        case MSG_LOAD_BANNER:
                            createBanner();
                            break;
                        case MSG_RELOAD_BANNER:
                            loadBannerAd();
                            break;
                        case MSG_VIDEO:
                            loadVideoAd();
                            break;
                        // Re-creates the interstitial object and queues its load; startAutoRefresh
                        // returns early because the refresh thread is already running.
                        case 5:
                            initInterstitial();
                            break;
                    }
                    super.dispatchMessage(msg);
                }
            };
        }
        return handler;
    }

    @Override
    public ChannelType getChannel() {
        return ChannelType.facebook;
    }

    @Override
    public boolean isSupported(AdConstants.AdType type) {
        switch (type) {
            case AD:
            case Banner:
            case Video:
                return true;
        }
        return false;
    }

    @Override
    public boolean canShow(AdConstants.AdType type) {
        // Each type needs its placement id configured and a slot that is not busy; interstitial
        // and video also need a loaded SDK ad, banner does not.
        switch (type) {
            case AD:
                return !("".equals(interstitialPlacementId)) && !isBusy(type) && interstitialAd != null && interstitialAd.isAdLoaded();
            case Banner:
                return !("".equals(bannerPlacementId)) && !isBusy(type);
            case Video:
                return !("".equals(videoPlacementId)) && !isBusy(type) && rewardedVideoAd != null && rewardedVideoAd.isAdLoaded();

        }
        return false;
    }
}
