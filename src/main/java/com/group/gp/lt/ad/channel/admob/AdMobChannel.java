/*
 * Connects the ad framework's channel base class to Google Mobile Ads for rewarded video,
 * interstitial and banner ads, through one lazily created instance. The init methods read the app
 * id and unit ids from AdConfig, build the SDK objects and attach listeners that turn SDK events
 * into the base class's load, show, reward, click and error reports. Every ad load, banner view
 * creation and interstitial rebuild is posted as a numbered message to one main-looper Handler, so
 * that work runs on the UI thread in the order it was queued. A failed load queues a retry after
 * 30 s while that type's fail count is below 3, and a background thread rebuilds the interstitial
 * about 45 s after a recorded load.
 */
package com.group.gp.lt.ad.channel.admob;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.group.gp.logging.Logger;
import com.group.gp.ad.AdManager;
import com.group.gp.lt.ad.channel.AdChannel;
import com.group.gp.lt.ad.channel.ChannelType;
import com.group.gp.lt.ad.config.AdConfig;
import com.group.gp.lt.ad.constants.AdConstants.AdType;

public class AdMobChannel extends AdChannel {

    /**
     * Holds the single channel object; the private constructor below leaves getInstance as the
     * only way to create it.
     */
    private static AdMobChannel instance = null;

    private AdMobChannel() {

    }

    /**
     * Creates the instance on the first call, with no locking, and returns that same object on
     * every later call.
     */
    public static AdMobChannel getInstance() {
        if (instance == null) {
            instance = new AdMobChannel();
        }

        return instance;
    }

    /**
     * An empty string means the app id has not been read yet. Whichever of initRewardedVideo,
     * initInterstitial or loadBanner runs first reads admobId and initializes MobileAds. The
     * others skip that step once the value is non-empty, but read it again if the config value was
     * empty.
     */
    private String appId = "";
    /**
     * 视频 广告id
     */
    private String videoUnitId = "";

    /**
     * 全屏 广告id
     */
    private String interstitialUnitId = "";

    /**
     * Banner 广告id
     */
    private String bannerUnitId ="";

    // 视频广告定义
    private RewardedVideoAd rewardedVideoAd;

    // 全屏广告
    private static InterstitialAd interstitialAd;

    // 最后一次加载插屏广告的时间 (刷新线程也读写它)
    private volatile long lastAdLoadTime = 0;

    // 是否已经开启了自动刷新
    private boolean autoRefreshStarted = false;

    /**
     * Null until message 4 creates the view, and null again after destroyBanner; loadBanner and
     * showBanner use this null check to decide whether a new view must be created.
     */
    private  AdView bannerView = null;
    @Override
    public void initRewardedVideo() {
        super.initRewardedVideo();
        if ("".equals(appId)) {
            appId = AdConfig.getValue("admobId", "");
            MobileAds.initialize(AdManager.getActivity(), appId);
        }

        // Checked again because the read just above can still produce an empty id; in that case
        // video init is reported as failed and videoUnitId stays empty.
        if ("".equals(appId)) {
            Logger.logInfo("[InitAd]AdMob 插屏没有配置cha.chg");
            setInitResult(AdType.Video, false);
        } else if ("".equals(videoUnitId)) {
            videoUnitId = AdConfig.getValue("admobVideo", "");
            if ("".equals(videoUnitId)) {
                Logger.logInfo("[InitAd]AdMob 视频没有配置cha.chg");
                setInitResult(AdType.Video, false);
            } else {
                Logger.logInfo("AdMob 视频开始初始化 :" + videoUnitId);
                //视频初始化工作
                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(AdManager.getActivity());
                // 设置视频回调
                rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        Logger.logInfo("AdMobVideo onRewardedVideoAdLoaded");
                        onLoaded(AdType.Video, "admob");
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                        Logger.logInfo("AdMobVideo onRewardedVideoAdOpened");
                        onShown(AdType.Video);
                        onImpression(AdType.Video, "admob");
                    }

                    @Override
                    public void onRewardedVideoStarted() {
                        Logger.logInfo("AdMobVideo onRewardedVideoStarted");
                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        Logger.logInfo("AdMobVideo onRewardedVideoAdClosed");
                        onClosed(AdType.Video);
                        // Closing queues message 2, so the next video starts loading at once for
                        // the following show.
                        getHandler().sendEmptyMessage(2);
                    }

                    @Override
                    public void onRewarded(RewardItem item) {
                        // 获取到道具了，可以给钱了
                        Logger.logInfo("AdMobVideo onRewarded :"+item.getType() + " , " +item.getAmount());
                        // onComplete is reported before the reward, and both run before
                        // onRewardedVideoAdClosed.
                        onComplete(AdType.Video);
                        AdMobChannel.this.onReward(AdType.Video, "admob");
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {
                        Logger.logInfo("AdMobVideo onRewardedVideoAdLeftApplication");
                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode) {
                        Logger.logInfo("AdMobVideo onRewardedVideoAdFailedToLoad : " + errorCode);
                        // 开启定时加载
                        if (getState(AdType.Video).failCount < 3) {
                            // A retry is queued only while the video fail count is under 3. The
                            // count is read here, before onError or onLoadEnd run for this
                            // failure.
                            getHandler().sendEmptyMessageDelayed(2, 30000);
                        }
                        //#region 设置错误
                        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                            // The SDK's no-fill code is reported as a plain failure. Any other
                            // code is reported as an error whose text is the number, so errorCode
                            // 2 becomes "2".
                            onFailed(AdType.Video);
                        } else {
                            onError(AdType.Video, errorCode + "");
                        }
                        //#endregion
                        onLoadEnd(AdType.Video, "admob");

                    }
                });
                // 媒体加载广告
                getHandler().sendEmptyMessage(2);
            }
        }
    }

    @Override
    public void initInterstitial() {
        super.initInterstitial();
        if ("".equals(appId)) {
            appId = AdConfig.getValue("admobId", "");
            MobileAds.initialize(AdManager.getActivity(), appId);
        }
        // Unlike the video and banner ids, this id is read again on every call, so a rebuild
        // through message 5 picks up the current config value.
        interstitialUnitId = AdConfig.getValue("admobAd", "");

        Logger.logInfo("AdMob 插屏开始初始化 :" + interstitialUnitId);

        if ("".equals(interstitialUnitId)) {
            Logger.logInfo("[InitAd]AdMob 插屏没有配置cha.chg");
            setInitResult(AdType.AD, false);
        } else {
            // Each call replaces the static InterstitialAd with a new object and listener;
            // loadInterstitial and showInterstitial then use the new one.
            interstitialAd = new InterstitialAd(AdManager.getActivity());
            interstitialAd.setAdUnitId(interstitialUnitId);
            interstitialAd.setAdListener(new AdListener() {
                //1.当广告被用户关闭时调用。
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Logger.logInfo(getChannel().GetName() + " : onAdClosed");
                    // 插屏加载下一条广告
                    getHandler().sendEmptyMessage(1);
                    // The close is reported as complete and then as closed, after the reload has
                    // already been queued.
                    onComplete(AdType.AD);
                    onClosed(AdType.AD);
                }

                //2.广告无法加载时调用。
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Logger.logInfo(getChannel().GetName() + " : onAdFailedToLoad : " + errorCode);

                    // 开启定时加载
                    if (getState(AdType.AD).failCount < 3) {
                        // Uses the same retry rule as video, with message 1 and the interstitial
                        // fail count.
                        getHandler().sendEmptyMessageDelayed(1, 30000);
                    }

                    onError(AdType.AD, errorCode + "");
                    onLoadEnd(AdType.AD, "admob");

                }

                //3.离开应用时调用。
                @Override
                public void onAdLeftApplication() {
                    Logger.logInfo(getChannel().GetName() + " : onAdLeftApplication");
                    super.onAdLeftApplication();
                }

                //4.出现广告时调用。
                @Override
                public void onAdLoaded() {
                    Logger.logInfo(getChannel().GetName() + " : onAdLoaded");
                    super.onAdLoaded();
                    AdMobChannel.this.onLoaded(AdType.AD, "admob");
                    // Only the first load after a reset records the time, so later loads do not
                    // restart the refresh countdown; the refresh thread sets the value back to 0.
                    if (lastAdLoadTime == 0) {
                        lastAdLoadTime = System.currentTimeMillis();
                    }
                }

                @Override
                public void onAdOpened() {
                    Logger.logInfo(getChannel().GetName() + " : onAdOpened");
                    super.onAdOpened();
                    onShown(AdType.AD);
                    onImpression(AdType.AD, "admob");
                }

                @Override
                public void onAdClicked() {
                    onClicked(AdType.AD, "admob");
                }
            });
            // 插屏加载下一条广告
            getHandler().sendEmptyMessage(1);
            // 45秒刷新Admob广告
            startAutoRefresh();
        }
    }

    // 45秒自动刷新
    private void startAutoRefresh() {
        // Polls every 9 s, so a refresh fires between 45 and 54 s after the recorded load. Only
        // the first run of initInterstitial with a unit id starts this loop; it never exits.
        if (autoRefreshStarted) {
            return;
        }
        autoRefreshStarted = true;
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    if (lastAdLoadTime > 0) {
                        if (System.currentTimeMillis() - lastAdLoadTime >= 45000) {
                            // The time is cleared before posting, so the next 9 s poll does not
                            // post message 5 again before the rebuilt interstitial loads and
                            // records a new time. Example: with a load recorded at 2 s and polls
                            // at 9, 18, ..., 45 and 54 s, the 45 s poll sees only 43 s elapsed,
                            // and the refresh fires at the 54 s poll.
                            lastAdLoadTime = 0;
                            Logger.logError("Admob开始自动刷新");
                            // Message 5 runs initInterstitial on the main thread, so the rebuild
                            // and its first load happen on the UI thread and not on this polling
                            // thread.
                            getHandler().sendEmptyMessage(5);
                        }
                    }
                    try {
                        Thread.sleep(9000);
                    } catch (Exception e) {
                        // An interrupted sleep is only logged, and the loop goes on polling.
                        Logger.logException(e);
                    }
                }
            }
        }.start();
    }

    /**
     * Has three paths. A missing app id fails banner init. The first call with an app id reads the
     * banner id and queues view creation. Later calls queue a new view only after destroyBanner
     * cleared it, and the hasMessages check keeps two creations from being queued at once.
     */
    @Override
    public void loadBanner() {
        super.loadBanner();
        if ("".equals(appId)) {
            appId = AdConfig.getValue("admobId", "");
            MobileAds.initialize(AdManager.getActivity(), appId);
        }
        // Repeats the empty-id recheck from initRewardedVideo, this time for the banner.
        if ("".equals(appId)) {
            Logger.logInfo("[InitAd]AdMob 插屏没有配置cha.chg");
            setInitResult(AdType.Banner, false);
        } else if("".equals(bannerUnitId))
        {
            // When this id is non-empty, message 4 creates the view; the ad itself is requested
            // later, through message 3.
            bannerUnitId = AdConfig.getValue("admobBanner", "");
            Logger.logInfo("AdMob Banner开始初始化 :" + bannerUnitId);
            if ("".equals(bannerUnitId)) {
                Logger.logInfo("[InitAd]AdMob 插屏没有配置cha.chg");
                setInitResult(AdType.Banner, false);
            } else {
                // 将Banner也放入handler中异步执行
                getHandler().sendEmptyMessage(4);
            }
        } else if (bannerView == null && !getHandler().hasMessages(4)) {
            // destroyBanner 之后重新创建 Banner
            getHandler().sendEmptyMessage(4);
        }
    }

    // 将banner添加到view上
    private void addBannerView() {
        // Runs only from message 4, so the view is always built on the main thread.
        bannerView = new AdView(AdManager.getActivity());
        bannerView.setAdUnitId(bannerUnitId);
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                onClicked(AdType.Banner, "admob");
            }

            @Override
            public void onAdClosed() {
                Logger.logInfo(getChannel().GetName() + " Banner onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.logInfo(getChannel().GetName() + " Banner onAdFailedToLoad : " + errorCode);

                // 开启定时加载
                if (getState(AdType.Banner).failCount < 3) {
                    // A banner retry uses message 3 under the same limit of a fail count below 3.
                    getHandler().sendEmptyMessageDelayed(3, 30000);
                }

                onError(AdType.Banner, errorCode + "");
                onLoadEnd(AdType.Banner, "admob");
            }

            @Override
            public void onAdLeftApplication() {
                Logger.logInfo(getChannel().GetName() + " Banner onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                Logger.logInfo(getChannel().GetName() + " Banner onAdOpened");
                // An opened banner is reported as both an impression and a click.
                onImpression(AdType.Banner, "admob");
                onClicked(AdType.Banner, "admob");
            }

            @Override
            public void onAdLoaded() {
                Logger.logInfo(getChannel().GetName() + " Banner onAdLoaded");
                AdMobChannel.this.onLoaded(AdType.Banner, "admob");
                // A loaded banner also counts as complete. Interstitials report complete on close,
                // and videos report it on reward.
                onComplete(AdType.Banner);
            }
        });

        float density = AdManager.getActivity().getResources().getDisplayMetrics().density;
        // Converts 320 x 50 dp to pixels. At density 2.0 the frame is 640 x 100 px; at 1.5 it is
        // 480 x 75 px, because the cast drops any fraction. Gravity comes from bannerPos, 9 by
        // default, and parseInt throws NumberFormatException if that value is not an integer.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( (int) (320 * density), (int) (50 * density));

        // 拿到cha.chg里面的位置参数
        layoutParams.gravity = gravityOf(Integer.parseInt(AdConfig.getValue("bannerPos", "9")));

        // Setting the size and adding the view does not request an ad; loadBannerAd does that when
        // message 3 arrives.
        bannerView.setAdSize(AdSize.BANNER);
        getContainer().addView(bannerView, layoutParams);
    }


    // 加载全屏广告
    private static void loadInterstitial() {
        // Static, and it reads the static field, so it loads whichever InterstitialAd the latest
        // initInterstitial created.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * 加载视频
     */
    private void loadRewardedVideo() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Skips the load silently when video init never created the ad object, for example when an
        // id is missing.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.loadAd(videoUnitId, adRequest);
        }
    }

    /**
     * 显示视频
     */
    @Override
    public void showVideo(int slotId) {
        super.showVideo(slotId);
        // The show is reported as started before it is known whether a video is ready.
        startShow(1, AdType.Video, "admob");

        // rewardedVideoAd exists only after initRewardedVideo ran with both ids configured.
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        } else {
            Logger.logInfo("admob视频还没有加载成功");
            // 触发备用广告
            AdManager.switchChannel(ChannelType.admob, AdType.Video);
            onError(AdType.Video, "");
            getHandler().sendEmptyMessageDelayed(2, 10);
        }
    }

    @Override
    public void showInterstitial(int slotId) {
        super.showInterstitial(slotId);
        startShow(1, AdType.AD, "admob");
        // 显示admob插屏
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // With no loaded ad, the show is reported as an error and only a reload is queued;
            // unlike showVideo, no other channel is tried.
            onError(AdType.AD, "");
            Logger.logInfo("admob插屏还没有加载成功");
            getHandler().sendEmptyMessageDelayed(1, 10);// 如果没有加载成功 ,则延迟10ms进行加载
        }
    }

    @Override
    public void showBanner(int slotId) {
        super.showBanner(slotId);
        startShow(1, AdType.Banner, "admob");
        if (bannerView == null) {
            // 加载banner
            loadBanner();
        }
        // Message 4 from loadBanner has no delay and this one waits 10 ms, so on a show without a
        // view the view is added before the load runs. loadBannerAd ignores the request when no
        // view exists.
        getHandler().sendEmptyMessageDelayed(3, 10);// 延迟10ms请求一下广告

    }

    @Override
    public void destroyBanner() {
        super.destroyBanner();
        if (bannerView != null) {
            // Clearing the field after destroy lets the next loadBanner take its recreate path and
            // queue message 4.
            bannerView.destroy();
            bannerView = null;
        }
    }

    // 加载admob的广告
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (bannerView != null) {
            bannerView.loadAd(adRequest);
        }
    }

    @Override
    public ChannelType getChannel() {
        return ChannelType.admob;
    }

    @Override
    public boolean isSupported(AdType adType) {
        switch (adType) {
            case Banner:
            case AD:
            case Video:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean canShow(AdType adType) {

        switch (adType) {
            case AD: {
                // An interstitial can show only with a configured id, a type that is not busy, and
                // an ad object that reports a loaded ad.
                if ("".equals(interstitialUnitId) || isBusy(adType)) {
                    return false;
                }
                return interstitialAd != null && interstitialAd.isLoaded();
            }

            case Video: {
                if ("".equals(videoUnitId) || isBusy(adType)) {
                    return false;
                }
                return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
            }

            case Banner:
                if ("".equals(bannerUnitId) || isBusy(adType)) {
                    return false;
                }
                // Banner readiness does not check whether an ad has loaded; a configured id and a
                // type that is not busy are enough.
                return true;
            default:
                return false;
        }
    }

    private Handler handler = null;

    private Handler getHandler() {
        if (handler == null) {
            // Bound to the main looper, so messages posted from SDK callbacks or from the refresh
            // thread are all handled on the UI thread.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    // Message codes: 1 loads the interstitial, 2 loads the video, 3 loads the
                    // banner ad, 4 creates and attaches the banner view, and 5 rebuilds the
                    // interstitial through initInterstitial.
                    switch (msg.what) {
                        case 1:
                            loadInterstitial();
                            break;
                        case 2:
                            loadRewardedVideo();
                            break;
                        case 3:
                            loadBannerAd();
                            break;
                        case 4: {
                            addBannerView();
                            break;
                        }
                        case 5: {
                            initInterstitial();
                            break;
                        }
                    }
                    // Keeps Handler's standard dispatch after the switch; this subclass defines no
                    // handleMessage, so the switch does all the work.
                    super.dispatchMessage(msg);
                }
            };

        }
        return handler;
    }
}
