/*
 * Checks that the bridge classes forward events to the recording shadows. The ad shim forwards
 * every ad callback as a notification name with its argument, and the client's delegate forwards
 * creative show and dismiss calls. Both tests read static recording lists, so the first test
 * clears its list before acting.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.DialogFragment;

import com.drarovex.heyzapads.HeyzapAdsDelegateShim;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;
import com.heyzap.sdk.ads.VideoAd;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.stubs.ShadowHeyzapAdsDelegateShim;
import com.obvilor.noodlenews.stubs.ShadowNoodleNewsClientDrarovexDelegate;
import com.obvilor.noodlenewsapportable.NoodleNewsClientDrarovexDelegate;

import java.util.List;

import org.junit.Test;

public class BridgeTest extends ClientTestBase {

    @Test
    public void heyzapEventsReachTheNativeSide() {
        ShadowHeyzapAdsDelegateShim.notifications.clear();
        // Registers one shim instance as all four static ad listeners, which the assertSame checks
        // confirm.
        HeyzapAdsDelegateShim.startListeningForCallbacks();
        HeyzapAdsDelegateShim shim = HeyzapAdsDelegateShim.getInstance();
        assertSame(shim, InterstitialAd.statusListener);
        assertSame(shim, VideoAd.statusListener);
        assertSame(shim, IncentivizedAd.statusListener);
        assertSame(shim, IncentivizedAd.incentiveResultListener);

        InterstitialAd.statusListener.onAvailable("a");
        InterstitialAd.statusListener.onFailedToFetch("b");
        InterstitialAd.statusListener.onShow("c");
        InterstitialAd.statusListener.onFailedToShow("d");
        InterstitialAd.statusListener.onClick("e");
        InterstitialAd.statusListener.onHide("f");
        // The audio callbacks take no argument, so their notifications end in null.
        VideoAd.statusListener.onAudioStarted();
        VideoAd.statusListener.onAudioFinished();
        IncentivizedAd.incentiveResultListener.onComplete("g");
        IncentivizedAd.incentiveResultListener.onIncomplete("h");
        // Expects one entry per callback, in the order the calls above were made.
        assertEquals(List.of(
                "HZMediationDidReceiveAdNotification a",
                "HZMediationDidFailToReceiveAdNotification b",
                "HZMediationDidShowAdNotification c",
                "HZMediationDidFailToShowAdNotification d",
                "HZMediationDidClickAdNotification e",
                "HZMediationDidHideAdNotification f",
                "HZMediationWillStartAdAudioNotification null",
                "HZMediationDidFinishAdAudioNotification null",
                "HZMediationDidCompleteIncentivizedAdNotification g",
                "HZMediationDidFailToCompleteIncentivizedAdNotification h"), ShadowHeyzapAdsDelegateShim.notifications);
    }

    @Test
    public void clientCallbacksReachTheNativeSide() throws Exception {
        serve(dataWith(201));
        NoodleNewsBaseClient client = startedClient();
        client.setDelegate(new NoodleNewsClientDrarovexDelegate());
        // Waits for a video creative, so the following showCreative opens the noodlenews_video
        // fragment.
        await(() -> client.hasPendingCreative(Creative.Type.VIDEO));
        client.showCreative();
        idle();
        DialogFragment video = (DialogFragment) activity.getFragmentManager().findFragmentByTag("noodlenews_video");
        // Back cancels the dialog, the path that reports a negative view; the delegate then
        // receives didDismissCreative with autoActivate false.
        video.getDialog().onBackPressed();
        idle();
        // The 201 given to dataWith appears in both recorded calls, first from the show and then
        // from the dismissal.
        assertEquals(List.of("willShowCreative 201 true", "didDismissCreative 201 false"),
                ShadowNoodleNewsClientDrarovexDelegate.calls);
    }
}
