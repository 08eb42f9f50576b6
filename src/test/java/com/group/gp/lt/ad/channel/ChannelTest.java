/*
 * Checks the ad channels end to end. Each test asks for ads through AdController, AdManager or a
 * channel directly, then pumps the main looper until the Recorder listener hears an answer. It
 * then checks the recorded events, which channel served (AdChannel.current), per-type fail counts
 * and the banner container. Channels are singletons, so state such as failCount and container
 * children carries across calls within a test. Setting MobileAds.noFill before init makes AdMob
 * loads fail from the start, which drives the failure and fallback cases. The number after success
 * or failed is the ad type: 1 for AD, 2 for Video and 3 for Banner, as the expected lists show.
 */
package com.group.gp.lt.ad.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.group.gp.ad.AdManager;
import com.group.gp.ad.AdTestBase;
import com.group.gp.lt.ad.channel.admob.AdMobChannel;
import com.group.gp.lt.ad.channel.applovin.AppLovinChannel;
import com.group.gp.lt.ad.config.AdConfig;
import com.group.gp.lt.ad.constants.AdConstants.AdType;
import com.group.gp.lt.ad.controller.AdController;
import com.group.gp.lt.ad.model.AdRequest2;
import com.group.gp.lt.ad.state.AdState;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChannelTest extends AdTestBase {

    /**
     * Every request uses slot 1 and names its channel and type; the recorder is the listener whose
     * events list the test reads.
     */
    private static AdRequest2 request(ChannelType channel, AdType type, Recorder recorder) {
        AdRequest2 request = new AdRequest2();
        request.listener = recorder;
        request.slotId = 1;
        request.channel = channel;
        request.adType = type;
        return request;
    }

    @Test
    public void eachChannelLoadsShowsAndReportsEachAdType() {
        init();
        List<String> results = new ArrayList<>();
        // Nine cases run channel by channel, three types each, so results fill in the same order
        // as the expected list below.
        for (ChannelType channel : Arrays.asList(ChannelType.admob, ChannelType.applovin, ChannelType.facebook)) {
            for (AdType type : Arrays.asList(AdType.AD, AdType.Video, AdType.Banner)) {
                Recorder recorder = new Recorder();
                AdRequest2 request = request(channel, type, recorder);
                if (type == AdType.AD) {
                    AdController.getInstance().showInterstitial(request);
                } else if (type == AdType.Video) {
                    AdController.getInstance().showVideo(request);
                } else {
                    AdController.getInstance().showBanner(request);
                }
                // Waits only for the first answer; the busy check after it shows the channel is
                // not left busy for that type once it has answered.
                pumpUntil(() -> !recorder.events.isEmpty());
                // For example, admob with AdType.AD that succeeded gives "admob AD [success:1] by
                // admob", where the last name is the channel that actually served.
                results.add(channel + " " + type + " " + recorder.events + " by " + AdChannel.current.getChannel());
                assertFalse(AdChannelRouter.getChannel(channel).isBusy(type));
            }
        }
        assertEquals(Arrays.asList(
                "admob AD [success:1] by admob", "admob Video [success:2] by admob", "admob Banner [success:3] by admob",
                "applovin AD [success:1] by applovin", "applovin Video [success:2] by applovin", "applovin Banner [success:3] by applovin",
                "facebook AD [success:1] by facebook", "facebook Video [success:2] by facebook", "facebook Banner [success:3] by facebook"),
                results);
    }

    @Test
    public void interstitialShownBeforeItLoadedFailsItsRequestAndCountsAFailure() {
        MobileAds.noFill = true;
        init();
        Recorder recorder = new Recorder();
        AdManager.show(210, recorder);
        // Waits for AdState.progressShowing; by then AdMob has counted one interstitial failure
        // under noFill.
        pumpUntil(() -> AdState.progressShowing);
        assertEquals(1, AdMobChannel.getInstance().getState(AdType.AD).failCount);
        // Showing on AdMob directly while its interstitial never loaded answers the pending
        // request of slot 210 with failed:1 and raises the fail count from 1 to 2.
        AdMobChannel.getInstance().showInterstitial(210);
        assertEquals(Collections.singletonList("failed:1"), recorder.events);
        assertEquals(2, AdMobChannel.getInstance().getState(AdType.AD).failCount);
    }

    @Test
    public void slotWhoseChannelFailedThreeTimesIsServedByTheFirstReadyChannel() {
        MobileAds.noFill = true;
        init();
        // With one failure already counted after init, two 31-second advances bring AdMob's
        // interstitial fail count to 3, which isOverFailLimit treats as over the limit.
        advance(Duration.ofSeconds(31));
        advance(Duration.ofSeconds(31));
        AdMobChannel admob = AdMobChannel.getInstance();
        assertEquals(3, admob.getState(AdType.AD).failCount);
        assertTrue(admob.isOverFailLimit(AdType.AD));
        Recorder recorder = new Recorder();
        // Slot 210 asks for an interstitial, yet the answer comes from AppLovin because AdMob is
        // over its limit.
        AdManager.show(210, recorder);
        pumpUntil(() -> !recorder.events.isEmpty());
        assertEquals(Collections.singletonList("success:1"), recorder.events);
        assertTrue(AdChannel.current instanceof AppLovinChannel);
    }

    @Test
    public void bannerShowsOnlyWhenAskedForAtItsKeypadPlaceAndHideAllRemovesIt() {
        // bannerPos 3 is keypad place 3, which gravityOf maps to top right, as the gravity check
        // below expects.
        init("bannerPos", "3");
        FrameLayout container = AdMobChannel.getInstance().getContainer();
        // The container stays GONE until a banner is asked for.
        assertEquals(View.GONE, container.getVisibility());
        Recorder recorder = new Recorder();
        AdManager.show(212, recorder);
        pumpUntil(() -> !recorder.events.isEmpty());
        assertEquals(Collections.singletonList("success:3"), recorder.events);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams()).gravity);
        // hideAll removes the banner view itself, leaving the container with no children.
        AdManager.hideAll();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void bannerOfEachChannelIsShownAgainAfterHideAll() {
        init();
        // Hiding before the loop means each channel's banner is requested after a hideAll, the
        // first one included.
        AdManager.hideAll();
        for (ChannelType channel : Arrays.asList(ChannelType.admob, ChannelType.applovin, ChannelType.facebook)) {
            Recorder recorder = new Recorder();
            AdController.getInstance().showBanner(request(channel, AdType.Banner, recorder));
            pumpUntil(() -> !recorder.events.isEmpty());
            FrameLayout container = AdChannelRouter.getChannel(channel).getContainer();
            // The channel name is the failure message; each banner answer must be success:3 with
            // exactly one view in that channel's container.
            assertEquals(channel.GetName(), "[success:3] 1", recorder.events + " " + container.getChildCount());
            AdManager.hideAll();
            // After hideAll the container is GONE again before the next channel's banner is
            // requested.
            assertEquals(View.GONE, container.getVisibility());
        }
    }

    @Test
    public void bannerAskedForAsTheGameStartsIsBuiltOnce() {
        // AdManager.init is called directly, and admobBanner is then removed from
        // AdConfig.configMap, so AdMob has no banner id when slot 212 asks for one.
        AdManager.init(activity);
        AdConfig.getValue("gameId", "");
        AdConfig.configMap.remove("admobBanner");
        Recorder recorder = new Recorder();
        AdManager.showBanner(212, recorder);
        pumpUntil(() -> !recorder.events.isEmpty());
        assertEquals(Collections.singletonList("success:3"), recorder.events);
        // AppLovin serves the banner, and its container must hold one view, not one per attempt.
        assertEquals(1, AppLovinChannel.getInstance().getContainer().getChildCount());
    }

    @Test
    public void videoAskedOfAChannelBeforeItsInitFailsWithoutACrash() {
        // No init runs in this test, so each channel is asked for a video before it is set up; the
        // only effect must be one counted Video failure.
        for (AdChannel channel : Arrays.asList(AdMobChannel.getInstance(), AppLovinChannel.getInstance())) {
            channel.showVideo(1);
            // pump(100) gives posted callbacks time to run before the count is read.
            pump(100);
            assertEquals(1, channel.getState(AdType.Video).failCount);
        }
    }

    @Test
    public void bannerPositionFollowsTheKeypad() {
        AdChannel channel = AdMobChannel.getInstance();
        // gravityOf reads the number as a phone keypad: 1 is top left, 5 the centre, 6 middle
        // right and 8 bottom centre, while 0 is placed like 8.
        assertEquals(Gravity.TOP | Gravity.LEFT, channel.gravityOf(1));
        assertEquals(Gravity.CENTER, channel.gravityOf(5));
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, channel.gravityOf(6));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, channel.gravityOf(8));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, channel.gravityOf(0));
    }
}
