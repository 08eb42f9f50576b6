package com.group.gp.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.common.UrlConfig;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.group.gp.logging.Logger;
import com.group.gp.lt.ad.channel.AdChannel;
import com.group.gp.lt.ad.channel.admob.AdMobChannel;
import com.group.gp.lt.ad.channel.applovin.AppLovinChannel;
import com.group.gp.lt.ad.channel.facebook.FacebookChannel;
import com.group.gp.lt.ad.config.AdConfig;
import com.group.gp.lt.ad.constants.AdConstants.AdType;
import com.group.gp.lt.ad.controller.AdController;
import com.group.gp.lt.ad.listener.AdListener2;
import com.group.gp.lt.ad.state.AdState;
import com.group.gp.lt.ad.test.OnlineTestBiz;
import com.ltsdk.Sdk4Unity;

import localserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Gives each test a fresh library: the library keeps its state in statics, as one game process would,
 * so they are put back to their start values here. Also runs the server stand-in and pumps the main
 * looper as a game would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    protected StubServer server;
    protected Activity activity;

    /** Records each listener callback as "success:2", "failed:1", "limit:1". */
    public static class Recorder implements AdListener2 {
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(int adType) {
            events.add("success:" + adType);
        }

        @Override
        public void onFailed(int adType) {
            events.add("failed:" + adType);
        }

        @Override
        public void onLimitReached(int adType) {
            events.add("limit:" + adType);
        }
    }

    @Before
    public void resetLibrary() throws Exception {
        set(AdManager.class, null, "initialized", false);
        set(AdManager.class, null, "activity", null);
        set(AdManager.class, null, "handler", null);
        set(AdManager.class, null, "progressDialog", null);
        set(AdManager.class, null, "interstitialBusy", false);
        set(AdManager.class, null, "videoBusy", false);
        set(AdManager.class, null, "bannerBusy", false);
        set(AdManager.class, null, "currentChannel", null);
        set(AdController.class, null, "instance", null);
        // The channels' refresh threads outlive a test: keep the old channels from refreshing.
        set(AdMobChannel.class, AdMobChannel.getInstance(), "lastAdLoadTime", 0L);
        set(FacebookChannel.class, FacebookChannel.getInstance(), "adLoadedTime", 0L);
        set(AdMobChannel.class, null, "instance", null);
        set(AppLovinChannel.class, null, "instance", create(AppLovinChannel.class));
        set(FacebookChannel.class, null, "instance", create(FacebookChannel.class));
        AdChannel.current = null;
        AdConfig.configMap = null;
        set(OnlineTestBiz.class, null, "isTest", false);
        set(OnlineTestBiz.class, null, "gameId", "");
        set(Logger.class, null, "enabled", false);
        AdState.progressShowing = false;
        MobileAds.noFill = false;
        AdSettings.noFill = false;
        AppLovinSdk.noFill = false;
        Sdk4Unity.isVip = false;

        server = new StubServer();
        UrlConfig.URL_TEST_LOG = server.testLogUrl();
        UrlConfig.URL_REQ_ADOPERATION = server.operationUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * AdManager.init as the game calls it, with cha.chg's entries changed first: each pair is a key
     * and its new value (null removes it). Then the channels' loads run.
     */
    protected void init(String... changes) {
        AdManager.init(activity);
        AdConfig.getValue("gameId", "");
        for (int i = 0; i < changes.length; i += 2) {
            if (changes[i + 1] == null) {
                AdConfig.configMap.remove(changes[i]);
            } else {
                AdConfig.configMap.put(changes[i], changes[i + 1]);
            }
        }
        pump(100);
    }

    /** A slots entry of cha.chg with one slot. */
    protected static String slot(int slotId, AdType type, String channel, int probability, int maxShowCount) {
        return String.format("[{\"slotId\":%d,\"adType\":\"%s\",\"channel\":\"%s\",\"probability\":%d,\"maxShowCount\":%d}]",
                slotId, type, channel, probability, maxShowCount);
    }

    /** Creates the tester's marker files: "aa" turns logging on, "aa" and "bb" turn test mode on. */
    protected static void marker(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "/." + name + "/" + name + "/" + name + "/" + name.charAt(0) + name + ".txt");
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    /** Runs the main looper, and lets worker threads answer, until done or 5 s have passed. */
    protected static void pumpUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
        }
        step();
    }

    /** Runs the main looper for about this many real milliseconds. */
    protected static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Advances the main looper's clock, as time passing in the game. */
    protected static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
