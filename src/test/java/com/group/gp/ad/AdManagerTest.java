/*
 * Robolectric tests that drive AdManager the way a game would and check what the listener hears,
 * recorded as strings such as "success:1", where the number is AdType.value (1 for an
 * interstitial, 2 for a video). Each test calls init, sometimes replacing the slots entry of
 * cha.chg with one slot, then shows slots and pumps the main looper until the listener answers.
 * noFill flags on the SDK classes make loads fail, and pausing or stopping the server steers the
 * operation check.
 */
package com.group.gp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.group.gp.lt.ad.channel.AdChannel;
import com.group.gp.lt.ad.channel.admob.AdMobChannel;
import com.group.gp.lt.ad.channel.facebook.FacebookChannel;
import com.group.gp.lt.ad.constants.AdConstants.AdType;
import com.group.gp.lt.ad.controller.AdController;
import com.group.gp.lt.ad.state.AdState;
import com.ltsdk.Sdk4Unity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class AdManagerTest extends AdTestBase {

    /**
     * Slot 210 of the unchanged configuration must play on AdMob: one success, one counted show,
     * and current set to the AdMob channel.
     */
    @Test
    public void interstitialSlotIsShownAndItsListenerToldSuccess() {
        init();
        Recorder recorder = new Recorder();
        AdManager.show(210, recorder);
        pumpUntil(() -> !recorder.events.isEmpty());
        assertEquals(Collections.singletonList("success:1"), recorder.events);
        assertEquals(1, AdController.getInstance().getShowCount(210));
        assertTrue(AdChannel.current instanceof AdMobChannel);
    }

    @Test
    public void slotAtItsShowLimitReportsLimitReached() {
        // With maxShowCount 1, the first show succeeds and the second is answered with
        // onLimitReached at once, without pumping.
        init("slots", slot(300, AdType.Video, "admob", 1000, 1));
        Recorder recorder = new Recorder();
        AdManager.show(300, recorder);
        pumpUntil(() -> !recorder.events.isEmpty());
        AdManager.show(300, recorder);
        assertEquals(Arrays.asList("success:2", "limit:2"), recorder.events);
    }

    @Test
    public void unconfiguredSlotAndZeroProbabilityFail() {
        // An unknown slot (999) and a slot with probability 0 both fail at once, and neither
        // counts a show.
        init("slots", slot(301, AdType.AD, "admob", 0, 0));
        Recorder recorder = new Recorder();
        AdManager.show(999, recorder);
        AdManager.show(301, recorder);
        assertEquals(Arrays.asList("failed:1", "failed:1"), recorder.events);
        assertEquals(0, AdController.getInstance().getShowCount(301));
    }

    @Test
    public void vipGetsVideoButNoInterstitialOrBanner() {
        init();
        // For a VIP only the video slot 211 answers; the 210 and 212 requests stay silent even
        // after half a second more, and neither is counted.
        Sdk4Unity.isVip = true;
        Recorder recorder = new Recorder();
        AdManager.show(210, recorder);
        AdManager.show(212, recorder);
        AdManager.show(211, recorder);
        pumpUntil(() -> !recorder.events.isEmpty());
        pump(500);
        assertEquals(Collections.singletonList("success:2"), recorder.events);
        assertEquals(0, AdController.getInstance().getShowCount(210));
        assertEquals(0, AdController.getInstance().getShowCount(212));
    }

    @Test
    public void videoTheChannelCannotServeAgainSoSoonIsSwitchedToAnother() throws Exception {
        init("slots", slot(302, AdType.Video, "facebook", 1000, 0));
        Recorder recorder = new Recorder();
        AdManager.show(302, recorder);
        pumpUntil(() -> !recorder.events.isEmpty());
        // Facebook refuses a second video within 2 s; AdManager drops one within 1 s.
        Thread.sleep(1300);
        // The 1.3 s wait lies between the two limits in the comment above, so the second request
        // reaches Facebook, is refused there, and must succeed on AdMob instead.
        AdManager.show(302, recorder);
        pumpUntil(() -> recorder.events.size() == 2);
        assertEquals(Arrays.asList("success:2", "success:2"), recorder.events);
        assertTrue(AdChannel.current instanceof AdMobChannel);
    }

    /** The interstitial of slot 210 (AdMob) fails to load, is asked for, and waits. */
    private Recorder waitForAdMobInterstitial() {
        MobileAds.noFill = true;
        init();
        advance(Duration.ofSeconds(1));
        Recorder recorder = new Recorder();
        AdManager.show(210, recorder);
        // The progress flag is the sign that the request is parked; no callback may have arrived
        // yet.
        pumpUntil(() -> AdState.progressShowing);
        assertTrue(AdState.progressShowing);
        assertTrue(recorder.events.isEmpty());
        return recorder;
    }

    @Test
    public void waitingRequestIsShownOnceItsChannelLoads() {
        Recorder recorder = waitForAdMobInterstitial();
        MobileAds.noFill = false;
        // With fills back on, 30 s of looper time must bring a successful AdMob load that starts
        // the parked request and closes the progress.
        advance(Duration.ofSeconds(30));
        pumpUntil(() -> !recorder.events.isEmpty());
        assertEquals(Collections.singletonList("success:1"), recorder.events);
        assertFalse(AdState.progressShowing);
    }

    @Test
    public void waitingRequestFailsWhenTheProgressTimesOut() {
        Recorder recorder = waitForAdMobInterstitial();
        // Loads keep failing, so after 31 s the progress times out and the parked request fails.
        advance(Duration.ofSeconds(31));
        pumpUntil(() -> !recorder.events.isEmpty());
        assertEquals(Collections.singletonList("failed:1"), recorder.events);
        assertFalse(AdState.progressShowing);
    }

    @Test
    public void waitingRequestFailsWhenTheProgressIsClosed() {
        Recorder recorder = waitForAdMobInterstitial();
        // After 21 s, pressing the progress dialog's positive button must end the wait as a
        // failure.
        advance(Duration.ofSeconds(21));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pumpUntil(() -> !recorder.events.isEmpty());
        assertEquals(Collections.singletonList("failed:1"), recorder.events);
    }

    @Test
    public void progressOfAWaitingVideoIsTheOnlyOneShownAndOutlastsAnInterstitialThatLoads() {
        // With both AdMob and AppLovin failing, the interstitial and then the video are parked;
        // two dialogs are created, but only one may be showing.
        MobileAds.noFill = true;
        AppLovinSdk.noFill = true;
        init();
        advance(Duration.ofSeconds(15));
        Recorder recorder = new Recorder();
        AdManager.show(210, recorder);
        pumpUntil(() -> AdState.progressShowing);
        AdManager.show(211, recorder);
        pumpUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        MobileAds.noFill = false;
        // AdMob recovers, so the interstitial succeeds, yet the progress flag stays on for the
        // video that is still waiting.
        advance(Duration.ofSeconds(16));
        pumpUntil(() -> !recorder.events.isEmpty());
        assertEquals(Collections.singletonList("success:1"), recorder.events);
        assertTrue(AdState.progressShowing);
        // 16 + 15 = 31 s after the video was requested, the same span as in the timeout test, its
        // wait ends in failure and the flag clears.
        advance(Duration.ofSeconds(15));
        pumpUntil(() -> recorder.events.size() == 2);
        assertEquals(Arrays.asList("success:1", "failed:2"), recorder.events);
        assertFalse(AdState.progressShowing);
    }

    @Test
    public void configurationWithoutSlotsClosesTheModuleAtInit() {
        // With an empty slots list, AdMob's container gets no banner and hasAdType(Null) is false.
        init("slots", "[]");
        assertEquals(0, AdMobChannel.getInstance().getContainer().getChildCount());
        assertFalse(AdController.getInstance().hasAdType(AdType.Null));
    }

    @Test
    public void refreshChannelLoadsTheCurrentChannelAgain() {
        init();
        Recorder recorder = new Recorder();
        AdManager.show(210, recorder);
        pumpUntil(() -> !recorder.events.isEmpty());
        // Takes the number of refresh threads before refreshing, so the test can check that none
        // were added.
        long refreshLoops = refreshLoops();
        MobileAds.noFill = true;
        // With fills off, the first refresh reloads AdMob, the current channel, and costs one
        // failure; the second, with Facebook current, must leave AdMob's count at 1.
        AdManager.refreshChannel();
        AdChannel.current = FacebookChannel.getInstance();
        AdManager.refreshChannel();
        pump(100);
        assertEquals(1, AdMobChannel.getInstance().getState(AdType.AD).failCount);
        assertEquals(refreshLoops, refreshLoops());
    }

    /** Live threads that refresh a channel's interstitial. */
    private static long refreshLoops() {
        // Picks threads whose class is declared inside a method named startAutoRefresh, which
        // means local or anonymous thread classes created there.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> {
            Method method = thread.getClass().getEnclosingMethod();
            return method != null && method.getName().equals("startAutoRefresh");
        }).count();
    }

    @Test
    public void operationServerPausesInterstitialsForThePackage() {
        init();
        // Once the server pauses this package, the interstitial gets no callback and no counted
        // show, matching AdOperationManager withholding onCanShow.
        server.pause(activity.getPackageName());
        Recorder recorder = new Recorder();
        AdManager.show(210, recorder);
        pump(1000);
        assertTrue(recorder.events.isEmpty());
        assertEquals(0, AdController.getInstance().getShowCount(210));
    }

    @Test
    public void unreachableOperationServerDoesNotHoldTheInterstitialBack() {
        init();
        // With the server down, the operation request throws, canShow stays true, and the ad still
        // plays.
        server.stop();
        Recorder recorder = new Recorder();
        AdManager.show(210, recorder);
        pumpUntil(() -> !recorder.events.isEmpty());
        assertEquals(Collections.singletonList("success:1"), recorder.events);
    }
}
