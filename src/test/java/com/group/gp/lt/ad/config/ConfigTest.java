/*
 * Checks what init reports to the test-log server and writes to the log, depending on the marker
 * files made by marker. It also checks how config (cha.chg) values decide the ids a channel uses.
 * Reports are read from the bodies the local server received, through testLogs, which waits for a
 * count and reduces each body to its result and msg. With both markers, init sends six right
 * reports about the game; with only bb, nothing is sent or logged. OnlineTestBiz checks then add
 * one right or wrong report for each id they compare.
 */
package com.group.gp.lt.ad.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.group.gp.ad.AdManager;
import com.group.gp.ad.AdTestBase;
import com.group.gp.lt.ad.channel.AdChannel;
import com.group.gp.lt.ad.channel.admob.AdMobChannel;
import com.group.gp.lt.ad.channel.applovin.AppLovinChannel;
import com.group.gp.lt.ad.constants.AdConstants.AdType;
import com.group.gp.lt.ad.remote.TestLogSender;
import com.group.gp.lt.ad.test.OnlineTestBiz;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class ConfigTest extends AdTestBase {

    /** The test-log messages received, as "result msg", once at least count have come. */
    private Set<String> testLogs(int count) throws Exception {
        // The raw count of bodies gates the wait, and 200 ms more lets late messages arrive; the
        // TreeSet drops duplicates and sorts, so its size can be below count.
        pumpUntil(() -> server.testLogs().size() >= count);
        pump(200);
        Set<String> messages = new TreeSet<>();
        for (String body : server.testLogs()) {
            JSONObject json = new JSONObject(body);
            // Every body must carry game_id 10086.
            assertEquals("10086", json.getString("game_id"));
            messages.add(json.getString("result") + " " + json.getString("msg"));
        }
        return messages;
    }

    @Test
    public void withBothMarkersInitLogsAndReportsTheGame() throws Exception {
        marker("aa");
        marker("bb");
        init();
        // The six game reports are the id, name, version, version code, package name and ad SDK
        // version 210.
        Set<String> messages = testLogs(6);
        assertTrue(messages.toString(), messages.containsAll(Arrays.asList(
                "right 测试日志:[ 游戏id：10086 ]",
                "right 测试日志:[ 游戏名：GP Ad ]",
                "right 测试日志:[ 版本：1 ]",
                "right 测试日志:[ 版本号：1.0 ]",
                "right 测试日志:[ 游戏包名：com.group.gp.ad ]",
                "right 测试日志:[ 广告SDK版本：210 ]")));
        assertFalse(ShadowLog.getLogsForTag("Logger").isEmpty());
    }

    @Test
    public void withoutTheLoggerMarkerNothingIsLoggedOrReported() throws Exception {
        marker("bb");
        init();
        // Nothing is expected here, so a fixed 300 ms pump replaces a wait on a count.
        pump(300);
        assertTrue(server.testLogs().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Logger").isEmpty());
    }

    @Test
    public void idSettersReportWhetherCha_chgHoldsTheId() throws Exception {
        marker("aa");
        marker("bb");
        init();
        // The distinct count after init is the base that the next wait adds to.
        int reported = testLogs(6).size();
        // An id equal to the configured one yields a right report and any other id a wrong one, so
        // two reports arrive in all.
        OnlineTestBiz.setUnityId("admob-video-10086");
        OnlineTestBiz.setUnityId("unity-1");
        Set<String> messages = testLogs(reported + 2);
        assertTrue(messages.contains("right 测试日志:[ Unity实际使用UnityId<<admob-video-10086>> 与后台配置相同 ]"));
        assertTrue(messages.contains("wrong 测试日志:[ Unity实际使用UnityId<<unity-1>> 与后台配置不符 ]"));
    }

    @Test
    public void manifestParamsAreToldApartFromCha_chg() throws Exception {
        marker("aa");
        marker("bb");
        Bundle metaData = new Bundle();
        metaData.putString("flurryApiKey", "flurry-10086");
        metaData.putString("com.facebook.sdk.ApplicationId", "fb-app-1");
        metaData.putString("UMENG_APPKEY", "umeng-10086");
        // The metadata goes into Robolectric's package info, so reads of the app's manifest
        // meta-data see these three values.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        // umeng_appkey is given null, which the Umeng check below reports as not configured.
        init("umeng_appkey", null);
        int reported = testLogs(6).size();
        // Four reports follow: Flurry matches the config, the Facebook app id differs, the
        // AppLovin key is missing from the manifest and Umeng has no configured key.
        OnlineTestBiz.checkManifestParams();
        Set<String> messages = testLogs(reported + 4);
        assertTrue(messages.toString(), messages.containsAll(Arrays.asList(
                "right 测试日志:[ 实际使用Flurry Id<<flurry-10086>> 与后台配置相同 ]",
                "wrong 测试日志:[ 实际使用Facebook AppId<<fb-app-1>> 与后台配置不符 ]",
                "wrong 测试日志:[ applovin key：manifest未配置 ]",
                "wrong 测试日志:[ umeng appkey：后台未配umeng_appkey ]")));
    }

    @Test
    public void channelWithoutItsIdInCha_chgHasNoAdOfThatType() {
        // Without admobAd, AdMob has no interstitial but keeps its video, so slot 210's
        // interstitial comes from AppLovin.
        init("admobAd", null);
        assertFalse(AdMobChannel.getInstance().hasAd(AdType.AD));
        assertTrue(AdMobChannel.getInstance().hasAd(AdType.Video));
        Recorder recorder = new Recorder();
        AdManager.show(210, recorder);
        pumpUntil(() -> !recorder.events.isEmpty());
        assertEquals(Collections.singletonList("success:1"), recorder.events);
        assertTrue(AdChannel.current instanceof AppLovinChannel);
    }

    @Test
    public void testLogSenderThrowsWhenTheServerRefuses() {
        try {
            // The local server refuses any path other than /Log/GameTestLog, so send must throw
            // IOException; returning normally reaches fail().
            TestLogSender.send(server.testLogUrl().replace("/Log/GameTestLog", "/Log/other"), "{}");
            fail();
        } catch (IOException expected) {
        }
    }
}
