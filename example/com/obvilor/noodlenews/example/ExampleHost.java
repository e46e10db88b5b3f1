/*
 * Runs the library end to end inside a Robolectric test. It points the client at a local
 * NewsServer, starts a session, waits for a creative, shows it and clicks its positive button,
 * then fires an ad availability callback. Work runs on both the main looper and background
 * threads, so each wait loops on idle until the client or the server reports the expected state.
 * At the end it prints what the recording shadows and the server collected.
 */
package com.obvilor.noodlenews.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.drarovex.heyzapads.HeyzapAdsDelegateShim;
import com.heyzap.sdk.ads.InterstitialAd;
import com.obvilor.noodlenews.NoodleNewsBaseClient;
import com.obvilor.noodlenews.stubs.NewsServer;
import com.obvilor.noodlenews.stubs.ShadowHeyzapAdsDelegateShim;
import com.obvilor.noodlenews.stubs.ShadowNoodleNewsClientDrarovexDelegate;
import com.obvilor.noodlenewsapportable.NoodleNewsClientDrarovexDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does a game's part: starts the library against the news-server stand-in, shows a pending creative,
 * presses its positive button and prints what the game's native side and the server received.
 * Run it with: mvn test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        NewsServer server = NewsServer.start(NewsServer.shippedData());
        // Set before the session starts, because NoodleNewsClient.server reads this property to
        // build request addresses.
        System.setProperty("noodlenews.server", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        NoodleNewsBaseClient client = new NoodleNewsBaseClient(activity, "android");
        client.setDelegate(new NoodleNewsClientDrarovexDelegate());
        // Registers the shim as the ad listeners, so the onAvailable call below reaches
        // ShadowHeyzapAdsDelegateShim.
        HeyzapAdsDelegateShim.startListeningForCallbacks();
        client.startSession();
        while (!client.hasPendingCreative()) {
            idle();
        }
        client.showCreative();
        idle();
        // The shown creative opened the latest AlertDialog that Robolectric recorded. Clicking its
        // positive button leads to the campaign_view request awaited below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits on the server rather than on a fixed number of idles, since the request is sent
        // off the main thread.
        while (server.received("campaign_view/").isEmpty()) {
            idle();
        }
        // The ad service would deliver this when an interstitial has loaded.
        InterstitialAd.statusListener.onAvailable("level_end");

        System.out.println("Native side received from the client: " + ShadowNoodleNewsClientDrarovexDelegate.calls);
        System.out.println("Native side received from Heyzap: " + ShadowHeyzapAdsDelegateShim.notifications);
        System.out.println("Server recorded the session: " + server.received("session/"));
        System.out.println("Server recorded the view: " + server.received("campaign_view/"));
        server.stop();
    }

    /**
     * Runs the queued main-looper tasks, then sleeps 10 ms so background request threads can
     * deliver results that post new tasks.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
