/*
 * Runs the library against a local StubServer the way a game would. Report URLs point at the
 * server, marker files are created, a Robolectric activity is built and AdManager.init runs on it.
 * Each slot in the config's slots array is then shown, banners through showBanner and the rest
 * through show, with game frames stepped until that slot's listener answers. Banner layers over
 * the content are printed before and after hideAll, followed by the number of test-log messages
 * the server received. The answers counter, bumped by every listener callback, is the only state
 * that links the listeners to the loop.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.UrlConfig;
import com.group.gp.ad.AdManager;
import com.group.gp.lt.ad.config.AdConfig;
import com.group.gp.lt.ad.listener.AdListener2;

import localserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The game's part, as a Unity game plays it: start the library, show each slot of cha.chg, close the
 * banner. Run alone (see README); it prints what happened and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Autoflush with UTF-8, so non-ASCII text prints intact and each line appears while frames are
     * still running.
     */
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    /**
     * Bumped by every listener callback; the slot loop compares it with its value from before the
     * show.
     */
    private int answers = 0;

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        // The URLs are changed before init, so all reports go to the local server.
        UrlConfig.URL_TEST_LOG = server.testLogUrl();
        UrlConfig.URL_REQ_ADOPERATION = server.operationUrl();
        File storage = Environment.getExternalStorageDirectory();
        for (String marker : new String[] {".aa/aa/aa/aaa.txt", ".bb/bb/bb/bbb.txt"}) {
            File file = new File(storage, marker);
            // createNewFile does not make folders, so the parents are created first; empty files
            // are enough here.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AdManager.init(activity);
        // 30 frames give init about 480 ms of looper time and of real time.
        frames(30);

        // A missing slots value yields an empty array, so no slot is shown.
        JSONArray slots = new JSONArray(AdConfig.getValue("slots", "[]"));
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            int slotId = slot.getInt("slotId");
            OUT.println("game: show slot " + slotId + " (" + slot.getString("adType") + ")");
            int before = answers;
            if ("Banner".equals(slot.getString("adType"))) {
                AdManager.showBanner(slotId, listener(slotId));
            } else {
                AdManager.show(slotId, listener(slotId));
            }
            // Waits up to 600 frames, about 9.6 s, per slot and stops at the first answer; a
            // silent slot costs the full wait, and the next slot still runs.
            for (int frame = 0; frame < 600 && answers == before; frame++) {
                frames(1);
            }
        }
        printBanners(activity, "before hideAll");
        AdManager.hideAll();
        printBanners(activity, "after hideAll");
        // Extra frames give late reports time to reach the server before its messages are counted.
        frames(30);
        OUT.println("test-log server received " + server.testLogs().size() + " messages");
        server.stop();
    }

    /**
     * Each callback tags its text with the slot and adType, and all three callbacks count as an
     * answer.
     */
    private AdListener2 listener(final int slotId) {
        return new AdListener2() {
            @Override
            public void onSuccess(int adType) {
                answer("slot " + slotId + ": onSuccess(" + adType + ")");
            }

            @Override
            public void onFailed(int adType) {
                answer("slot " + slotId + ": onFailed(" + adType + ")");
            }

            @Override
            public void onLimitReached(int adType) {
                answer("slot " + slotId + ": onLimitReached(" + adType + ")");
            }
        };
    }

    private void answer(String text) {
        answers++;
        OUT.println("game: " + text);
    }

    /** Banner views shown over the game's content. */
    private static void printBanners(Activity activity, String when) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int shown = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            View layer = content.getChildAt(i);
            // Only visible ViewGroup layers count, so a container left GONE by hideAll prints no
            // banner.
            if (layer instanceof ViewGroup && layer.getVisibility() == View.VISIBLE) {
                for (int j = 0; j < ((ViewGroup) layer).getChildCount(); j++) {
                    View banner = ((ViewGroup) layer).getChildAt(j);
                    OUT.println("game: banner on screen " + when + ": " + banner.getClass().getName()
                            + ", gravity " + ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
                    shown++;
                }
            }
        }
        if (shown == 0) {
            OUT.println("game: no banner on screen " + when);
        }
    }

    /** Game frames of 16 ms: the main looper runs, and worker threads get time to answer. */
    private static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // idleFor advances the main looper's clock by 16 ms and runs tasks that come due; the
            // sleep gives real worker threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
    }
}
