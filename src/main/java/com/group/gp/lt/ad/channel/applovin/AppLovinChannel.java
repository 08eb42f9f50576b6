/*
 * Adapts the AppLovin SDK to the AdChannel contract for interstitial, rewarded video and banner
 * ads, as a singleton whose constructor initializes the SDK with AdManager's activity.
 * initInterstitial, initRewardedVideo and loadBanner create the SDK objects. Each show call starts
 * a show, then either displays a ready ad or reports an error and queues a reload. SDK listeners
 * report back through the base class callbacks such as onLoaded, onShown, onClosed and onClicked.
 * View creation, banner reloads and video preloads are posted as numbered messages to a lazily
 * created main-thread Handler, while interstitial readiness is detected by a polling background
 * thread.
 */
package com.group.gp.lt.ad.channel.applovin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.group.gp.logging.Logger;
import com.group.gp.ad.AdManager;
import com.group.gp.lt.ad.channel.AdChannel;
import com.group.gp.lt.ad.channel.ChannelType;
import com.group.gp.lt.ad.config.AdConfig;
import com.group.gp.lt.ad.constants.AdConstants;

import java.util.Map;

public class AppLovinChannel extends AdChannel {
    /**
     * Created eagerly when the class is initialized, so the SDK initialization in the constructor
     * runs at that moment and needs AdManager.getActivity() to be usable then.
     */
    private static AppLovinChannel instance = new AppLovinChannel();
    /**
     * Created on first use by getHandler; every message posted to it runs on the main looper.
     */
    private Handler handler = null;
    /**
     * Type that the interstitial listeners report with; showInterstitial sets it to AD before each
     * show.
     */
    private AdConstants.AdType adType = AdConstants.AdType.AD;

    private AppLovinChannel() {
        AppLovinSdk.initializeSdk(AdManager.getActivity());
    }

    // Runs ad work on the main thread: 1 interstitial retry, 2 video preload, 3 banner reload, 4 banner creation
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {

                @Override
                public void dispatchMessage(Message msg) {
                    // Codes not listed here fall through the switch and only reach the default
                    // dispatch below.
                    switch (msg.what) {
                        case 1:
                            retryInterstitial();
                            break;
                        case 2:
                            preloadVideo();
                            break;
                        case 4:
                            createBanner();
                            break;
                        case 3:
                            reloadBanner();
                            break;
                    }
                    // Keeps normal Handler behavior, such as posted Runnables and handleMessage,
                    // after the custom switch has run.
                    super.dispatchMessage(msg);
                }
            };
        }
        return handler;
    }

    @Override
    public ChannelType getChannel() {
        return ChannelType.applovin;
    }

    @Override
    public boolean canShow(AdConstants.AdType type) {
        // Interstitial and video need a ready SDK ad and a slot that is not busy; banner only
        // needs the slot, since its view is created and loaded on show.
        switch (type) {
            case AD:
                return !isBusy(type) && interstitialAd != null && interstitialAd.isAdReadyToDisplay();
            case Video:
                return !isBusy(type) && null != rewardedAd && rewardedAd.isAdReadyToDisplay();
            case Banner:
                return !isBusy(type);
        }
        return false;
    }

    @Override
    public boolean isSupported(AdConstants.AdType type) {
        switch (type) {
            case Video:
            case Banner:
            case AD:
                return true;
            default:
                return false;
        }
    }

    public static AppLovinChannel getInstance() {
        return instance;
    }

    //  AppLovin interstitialAd
    AppLovinInterstitialAdDialog interstitialAd;

    @Override
    public void initInterstitial() {
        super.initInterstitial();
        // Listeners and the polling thread are set up once per dialog; repeat calls only run the
        // base class init.
        if (null == interstitialAd) {
            interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(AdManager.getActivity()), AdManager.getActivity());
            interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {

                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    onShown(adType);
                    onImpression(adType, "applovin");
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    onComplete(adType);
                    onClosed(adType);
                }
            });
            interstitialAd.setAdClickListener(new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd appLovinAd) {
                    onClicked(adType, "applovin");
                }
            });
            // adReceived does nothing here, because the loaded event comes from waitForAdReady;
            // only load failures are reported by this listener.
            interstitialAd.setAdLoadListener(new AppLovinAdLoadListener() {

                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    onError(adType, errorCode + "");
                }
            });
            // Readiness is polled from a background thread, so onLoaded(AD) is called off the main
            // thread.
            waitForAdReady();
        }
    }

    // Polls every 3 seconds until the interstitial is ready, giving up after 10 tries
    private void waitForAdReady() {
        new Thread() {
            @Override
            public void run() {
                int t = 0;
                try {
                    // Trace: if the ad is ready on the first check, onLoaded fires at once;
                    // otherwise each miss sleeps 3 s, and on the tenth miss t reaches 10 and the
                    // thread ends after about 27 s without calling onLoaded or onError.
                    while (null == interstitialAd || !interstitialAd.isAdReadyToDisplay()) {
                        t++;
                        if (t > 9)
                            return;
                        Thread.sleep(3000);
                    }
                    onLoaded(adType, "applovin");
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }.start();
    }

    private void retryInterstitial() {
    }

    @Override
    public void showInterstitial(int slotId) {
        // Sets the shared type before startShow so the display and click listeners report this
        // show as AD.
        adType = AdConstants.AdType.AD;
        startShow(1, adType, "applovin");
        if (null != interstitialAd && interstitialAd.isAdReadyToDisplay()) {
            interstitialAd.show();
        } else {
            // Not ready: the error is reported at once and message 1 is posted 10 ms later.
            onError(adType, "");
            Logger.logInfo("applovin插屏还没有加载成功");
            getHandler().sendEmptyMessageDelayed(1, 10);
        }
    }

    //AppLovin banner
    AppLovinAdView bannerView;

    @Override
    public void loadBanner() {
        super.loadBanner();
        if (null == bannerView && !getHandler().hasMessages(4)) {
            // Creation is posted to the main thread because it builds a view and adds it to the
            // container; one that is already queued is not queued again.
            getHandler().sendEmptyMessage(4);
        }
    }

    private void createBanner() {
        bannerView = new AppLovinAdView(AppLovinAdSize.BANNER, AdManager.getActivity());
        bannerView.setAdLoadListener(new AppLovinAdLoadListener() {

            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                onLoaded(AdConstants.AdType.Banner, "applovin");
                onComplete(AdConstants.AdType.Banner);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                onError(AdConstants.AdType.Banner, errorCode + "");
            }
        });
        bannerView.setAdDisplayListener(new AppLovinAdDisplayListener() {

            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                Logger.logInfo(getChannel().GetName() + "Banner onAdClosed");
            }
        });
        bannerView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                // The banner impression is reported together with the click, not when the ad is
                // displayed.
                onImpression(AdConstants.AdType.Banner, "applovin");
                onClicked(AdConstants.AdType.Banner, "applovin");
            }
        });
        // Listeners are attached before the first load starts, so its result is reported.
        bannerView.loadNextAd();
        float density = AdManager.getActivity().getResources().getDisplayMetrics().density;
        // Sizes the view at 320x50 density-independent pixels; with density 2.0 that is 640x100
        // px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density));
        // bannerPos is read from AdConfig as an integer (default 9) and mapped to a gravity by the
        // base class; a non-numeric value makes Integer.parseInt throw.
        layoutParams.gravity = gravityOf(Integer.parseInt(AdConfig.getValue("bannerPos", "9")));
        getContainer().addView(bannerView, layoutParams);
    }

    @Override
    public void showBanner(int slotId) {
        super.showBanner(slotId);
        startShow(1, AdConstants.AdType.Banner, "applovin");
        if (null == bannerView) {
            loadBanner();
        }
        // Message 3 is posted 10 ms later, after any creation message that loadBanner queued with
        // no delay, so reloadBanner normally finds the new view; createBanner has already started
        // one load, so this asks for the next ad.
        getHandler().sendEmptyMessageDelayed(3, 10);
    }

    private void reloadBanner() {
        if (null != bannerView) {
            bannerView.loadNextAd();
        }
    }

    @Override
    public void destroyBanner() {
        super.destroyBanner();
        if (null != bannerView) {
            // Destroying and nulling the view lets the next loadBanner or showBanner build a fresh
            // one.
            bannerView.destroy();
            bannerView = null;
        }
    }

    /**
     * Created once by initRewardedVideo; preloaded through message 2 at init, after each close,
     * after failed loads and after a show that found no ready ad.
     */
    AppLovinIncentivizedInterstitial rewardedAd;

    private void preloadVideo() {
        // showVideo queues message 2 too, and may run before initRewardedVideo has created rewardedAd.
        if (null == rewardedAd) {
            return;
        }
        rewardedAd.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                Logger.logInfo("adReceived");
                onLoaded(AdConstants.AdType.Video, "applovin");
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                // Retries 30 s later while the video state's failCount is below 3; the check runs
                // before onError is reported for this failure.
                if (getState(AdConstants.AdType.Video).failCount < 3)
                    getHandler().sendEmptyMessageDelayed(2, 30 * 1000);
                onError(AdConstants.AdType.Video, errorCode + "");
            }
        });
    }

    @Override
    public void initRewardedVideo() {
        super.initRewardedVideo();
        if (null == rewardedAd) {
            rewardedAd = AppLovinIncentivizedInterstitial.create(AdManager.getActivity());
            // The first preload is posted to the main thread rather than run inline.
            getHandler().sendEmptyMessage(2);
        }
    }

    @Override
    public void showVideo(int slotId) {
        startShow(1, AdConstants.AdType.Video, "applovin");
        if (null != rewardedAd && rewardedAd.isAdReadyToDisplay()) {
            rewardedAd.show(AdManager.getActivity(), new AppLovinAdRewardListener() {
                @Override
                public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map) {
                    // Completion, reward and impression are all reported only when the reward is
                    // verified; rejected or declined rewards report nothing.
                    onComplete(AdConstants.AdType.Video);
                    onReward(AdConstants.AdType.Video, "applovin");
                    onImpression(AdConstants.AdType.Video, "applovin");
                }

                @Override
                public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map) {
                    // Over quota and failed validation both count as a failed show.
                    onFailed(AdConstants.AdType.Video);
                }

                @Override
                public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map) {
                }

                @Override
                public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
                    onFailed(AdConstants.AdType.Video);
                }

                @Override
                public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
                }
            }, null, new AppLovinAdDisplayListener() {

                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    onShown(AdConstants.AdType.Video);
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    onClosed(AdConstants.AdType.Video);
                    // Closing queues the next preload at once so another video can be ready for
                    // the next show.
                    getHandler().sendEmptyMessage(2);
                }
            });
        } else {
            Logger.logInfo("applovin视频还没有加载成功");
            // Not ready: asks AdManager to switch the video channel, reports the error and posts a
            // preload 10 ms later.
            AdManager.switchChannel(ChannelType.applovin, AdConstants.AdType.Video);
            onError(AdConstants.AdType.Video, "");
            getHandler().sendEmptyMessageDelayed(2, 10);
        }
    }
}
