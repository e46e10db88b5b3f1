/*
 * Drives each kind of creative (text, image, video, native), forced shows, pushed campaigns and
 * the more-games page end to end. A test serves trimmed data, starts a client, shows a creative
 * and acts on its dialog or view. It then checks what the server received at campaign_view/ and
 * which delegate calls were recorded. Fragment dialogs are looked up by tag only after idling,
 * since the fragment is added when the main looper runs.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvilor.noodlenews.common.CacheManager;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.stubs.NewsServer;
import com.obvilor.noodlenews.stubs.ShadowNoodleNewsClientDrarovexDelegate;
import com.obvilor.noodlenewsapportable.NoodleNewsClientDrarovexDelegate;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CreativeTest extends ClientTestBase {

    /**
     * This is the same static list ClientTestBase clears, not a copy, so indices such as
     * calls.get(3) count from the start of each test.
     */
    private final List<String> calls = ShadowNoodleNewsClientDrarovexDelegate.calls;

    private NoodleNewsBaseClient client() {
        NoodleNewsBaseClient client = startedClient();
        // Tests that check calls use this helper. Those that call startedClient directly set no
        // delegate and never look at calls.
        client.setDelegate(new NoodleNewsClientDrarovexDelegate());
        return client;
    }

    private Dialog dialog(String tag) {
        idle();
        // If no fragment has the tag, the null makes getDialog throw, which fails the test.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Shows the pending creative, an unbranded text, and accepts it; gives its title.
     */
    private String showAndAccept(NoodleNewsBaseClient client) {
        client.showCreative();
        idle();
        // Only the unbranded text is an AlertDialog; branded ones are fragments and are found
        // through dialog(tag).
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The assertions expect upper-case titles, while the data gives lower case (title a is
        // returned as "A"), so the shown title is upper-cased.
        return shadowOf(alert).getTitle().toString();
    }

    private JSONObject view(int index) throws Exception {
        // index is zero-based: view(1) waits until two views have been posted. The list grows on
        // the server's threads, hence the await.
        await(() -> server.received("campaign_view/").size() > index);
        return server.received("campaign_view/").get(index);
    }

    @Test
    public void pendingCreativesFollowTheDelayAndViewRules() throws Exception {
        JSONObject data = NewsServer.shippedData();
        // Campaign 1 holds two ready texts, an image that is never ready and a native creative.
        // Campaign 2 holds its own 600-second delay, a persistent text c and a plain text d.
        game(data).put("campaigns", new JSONArray("[{id: 1, creatives: ["
                + "{id: 11, type: text, order: 1, title: a, body: a, positive_text: ok}, {id: 12, type: text, order: 2, title: b, body: b, positive_text: ok},"
                + "{id: 13, type: image, order: 3, image_url: 'media/missing.png'},"
                + "{id: 14, type: native, positive_text: y, negative_text: n}]},"
                + "{id: 2, seconds_between_views: 600, creatives: ["
                + "{id: 21, type: text, order: 1, title: c, body: c, positive_text: ok, persistent: true},"
                + "{id: 22, type: text, order: 2, title: d, body: d, positive_text: ok}]}]"));
        serve(data);
        NoodleNewsBaseClient client = startedClient();
        // The count is per campaign, 2, not per creative.
        assertEquals(2, client.availableCampaignCount());
        // The native creative is pending as soon as the session is answered, while the image is
        // not.
        assertTrue(client.hasPendingCreative(Creative.Type.NATIVE));
        assertFalse(client.hasPendingCreative(Creative.Type.IMAGE));

        // The first campaign's last ready candidate wins; then the second campaign's own delay
        // holds d, while the persistent c ignores it.
        assertEquals("B", showAndAccept(client));
        // With B viewed, A is the next ready text of campaign 1.
        assertEquals("A", showAndAccept(client));
        // Both texts of campaign 1 are viewed, and neither its image nor its native creative is
        // shown by showCreative, so campaign 2's C comes next.
        assertEquals("C", showAndAccept(client));
        assertFalse(client.hasPendingCreative());
        // The true argument lets the already viewed persistent C count again. Without it, C is
        // excluded and D is held by the 600-second delay.
        assertTrue(client.hasPendingCreative(true));
        assertTrue(client.hasPendingCreative(Creative.Type.TEXT, true));
        assertFalse(client.hasPendingCreative(Creative.Type.TEXT));
        // The count ignores readiness and delays: the image that never arrives and d still count.
        assertEquals(2, client.availableCampaignCount());

        // The game's delay holds the first campaign too.
        game(data).put("seconds_between_views", 300);
        // The server holds this very data object, so editing it after serve changes later answers,
        // and this client gets the 300-second game delay.
        NoodleNewsBaseClient next = startedClient();
        // Views outlive one client, so they are reset to start again from B.
        next.resetCreativeViews();
        assertEquals("B", showAndAccept(next));
        // After B, A is held by the game delay, yet campaign 2's persistent C is still shown.
        assertEquals("C", showAndAccept(next));
    }

    @Test
    public void textCreativeShowsUnbrandedOrBrandedAndReportsTheView() throws Exception {
        // In this data, 101 shows as an AlertDialog and 202 as the branded noodlenews_textalert
        // fragment.
        serve(dataWith(101, 202));
        NoodleNewsBaseClient client = client();

        assertEquals("NOODLE QUEST", showAndAccept(client));
        // Accepting starts a market intent, which Robolectric records instead of launching.
        assertEquals("market://details?id=com.example.noodlequest",
                shadowOf(activity).getNextStartedActivity().getDataString());
        JSONObject view = view(0);
        assertEquals(1, view.getInt("campaign_id"));
        assertEquals(101, view.getInt("creative_id"));
        assertEquals("positive", view.getString("action"));
        // Unlike the first session request, whose id is null, every view carries a user id.
        assertFalse(view.isNull("id"));
        // The boolean of didDismissCreative follows the action: positive gives true, and the back
        // press below gives false.
        assertEquals(List.of("willShowCreative 101 false", "didDismissCreative 101 true"), calls);

        client.showCreative();
        Dialog branded = dialog("noodlenews_textalert");
        assertEquals("RAMEN RUSH", ((TextView) branded.findViewById(R.id.textcreative_title)).getText().toString());
        // This branded text has no negative button, so the test declines it with back, which is
        // reported as negative.
        assertEquals(View.GONE, branded.findViewById(R.id.textcreative_negative_button).getVisibility());
        branded.onBackPressed();
        assertEquals("negative", view(1).getString("action"));
        // Index 3 comes after 101's two calls and willShowCreative 202 at index 2.
        assertEquals("didDismissCreative 202 false", calls.get(3));
    }

    @Test
    public void imageCreativeArrivesThroughTheImageCacheAndIsShown() throws Exception {
        serve(dataWith(102));
        NoodleNewsBaseClient client = client();
        // The image downloads in the background, so the cache is checked only once the creative is
        // ready.
        await(() -> client.hasPendingCreative(Creative.Type.IMAGE));
        // Exactly one nnimg_ file in the app cache directory means the one image was stored once.
        assertEquals(1, activity.getCacheDir().list((dir, name) -> name.startsWith("nnimg_")).length);

        client.showCreative();
        Dialog dialog = dialog("noodlenews_image");
        ImageView image = dialog.findViewById(R.id.news_image);
        assertNotNull(image.getDrawable());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.news_branding).getVisibility());
        // A click on the image itself is the positive action; the close button, below, is the
        // negative one.
        image.performClick();
        assertEquals("positive", view(0).getString("action"));

        // The creative has been viewed, so only forceShowCreative shows it again.
        client.forceShowCreative(Creative.Type.IMAGE);
        dialog("noodlenews_image").findViewById(R.id.news_close).performClick();
        assertEquals("negative", view(1).getString("action"));
    }

    @Test
    public void videoCreativeIsCachedRefreshedPlayedAndDroppedOnError() throws Exception {
        // The server's English Expires header and the reported action hold whatever the device's
        // language.
        Locale.setDefault(new Locale("tr", "TR"));
        JSONObject data = dataWith(201);
        serve(data);
        File cache = new File(CacheManager.getVideoCacheDirectoryUri(activity).getPath());
        // Cache names are nnvid_, a hash, an underscore and an expiry in epoch milliseconds. An
        // expiry of 1000 is long past, so starting a client must delete this file.
        File expired = new File(cache, "nnvid_1_1000");
        assertTrue(expired.createNewFile());
        // The hash is String.hashCode of the full video URL, and the server makes the relative
        // media path absolute, hence server.url() here.
        String prefix = "nnvid_" + (server.url() + "/media/ramen-rush.mp4").hashCode() + "_";
        // A downloaded file must carry an expiry more than 23 hours ahead, so the served Expires
        // time (now plus media_expires_seconds) has to be at least that far out.
        long inADay = System.currentTimeMillis() + 23 * 3600 * 1000L;

        NoodleNewsBaseClient first = client();
        // The expired file is gone by the time the session answer is in, before any download is
        // awaited.
        assertFalse(expired.exists());
        await(() -> first.hasPendingCreative(Creative.Type.VIDEO));
        // Only the new download is left in the directory, so it is the first entry.
        File cached = cache.listFiles()[0];
        assertTrue(cached.getName().startsWith(prefix));
        assertTrue(Long.parseLong(cached.getName().substring(prefix.length())) > inADay);

        // The next client finds the cached file and takes the server's new expiry.
        File older = new File(cache, prefix + (System.currentTimeMillis() + 60000));
        assertTrue(cached.renameTo(older));
        NoodleNewsBaseClient client = client();
        await(() -> client.hasPendingCreative(Creative.Type.VIDEO));
        File[] refreshed = cache.listFiles();
        // There is still one file, so the file under the old name is replaced, not kept beside the
        // new one.
        assertEquals(1, refreshed.length);
        assertTrue(Long.parseLong(refreshed[0].getName().substring(prefix.length())) > inADay);

        client.showCreative();
        VideoView video = dialog("noodlenews_video").findViewById(R.id.news_video);
        // The player gets the cached file's path, not the server URL.
        assertEquals(refreshed[0].getAbsolutePath(), shadowOf(video).getVideoURIString());
        // A down then an up at the middle of the view make a tap, which counts as the positive
        // action.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, video.getWidth() / 2f, video.getHeight() / 2f, 0));
        }
        assertEquals("positive", view(0).getString("action"));

        client.forceShowCreative(Creative.Type.VIDEO);
        video = dialog("noodlenews_video").findViewById(R.id.news_video);
        // A playback error deletes the cached file and dismisses the creative as declined.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertFalse(refreshed[0].exists());
        assertEquals("didDismissCreative 201 false", calls.get(calls.size() - 1));

        // A failed download leaves the video not ready.
        game(data).getJSONArray("campaigns").getJSONObject(1).getJSONArray("creatives").getJSONObject(0)
                .put("video_url", "media/missing.mp4");
        // This client gets the new URL because the server answers from the same data object.
        // Campaign index 1 is the one holding 201, and the server answers media it cannot find
        // with 404.
        NoodleNewsBaseClient failed = client();
        CountDownLatch downloaded = new CountDownLatch(1);
        // This task is queued behind work put earlier on AsyncTask's serial executor, so the open
        // latch means that work has run.
        AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
        assertTrue(downloaded.await(10, TimeUnit.SECONDS));
        // A failed download leaves isReady false, which can only be read straight from the
        // campaign's videoCreatives.
        assertFalse(failed.getCampaignById(2).videoCreatives.get(0).isReady());
    }

    @Test
    public void nativeCreativeIsGivenAsJsonAndCountsHitsAndDismissals() throws Exception {
        serve(dataWith(103));
        NoodleNewsBaseClient client = client();
        // The native creative is given as a JSON string whose nnid is the creative id.
        JSONObject json = new JSONObject(client.getNativeCreative());
        assertEquals(103, json.getInt("nnid"));
        assertEquals("Noodle Quest", json.getString("title"));
        assertEquals("Install", json.getString("positive_text"));

        // A hit is a positive view and opens the store, and the creative is then no longer
        // offered.
        client.hitNativeCreative(103);
        assertNull(client.getNativeCreative());
        assertEquals("positive", view(0).getString("action"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // 103 was viewed by the hit, so views are reset before the dismissal is tried.
        client.resetCreativeViews();
        client.dismissedNativeCreative(103);
        assertNull(client.getNativeCreative());
        assertEquals("negative", view(1).getString("action"));
    }

    @Test
    public void forceShowCreativeShowsTheFirstOfItsTypeEvenWhenViewed() throws Exception {
        serve(dataWith(101, 202));
        NoodleNewsBaseClient client = client();
        // A null type shows nothing and calls no delegate method.
        client.forceShowCreative(null);
        idle();
        assertTrue(calls.isEmpty());

        client.forceShowCreative(Creative.Type.TEXT);
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 101 was just accepted, yet forcing TEXT shows a new dialog for 101 again rather than
        // 202.
        client.forceShowCreative(Creative.Type.TEXT);
        idle();
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("willShowCreative 101 false", calls.get(calls.size() - 1));
    }

    @Test
    public void pushedCampaignIsShownOnce() throws Exception {
        // This replaces the activity from setUp, so the client reads campaign_id 2 from its launch
        // intent.
        activity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("campaign_id", 2)).setup().get();
        serve(dataWith(101, 202));
        NoodleNewsBaseClient client = client();
        assertTrue(client.hasPushCampaign());
        // The first show of a push shows campaign 2's creative 202 and uses the push up.
        assertTrue(client.showPushCampaign());
        assertEquals("willShowCreative 202 false", calls.get(0));
        assertFalse(client.hasPushCampaign());
        assertFalse(client.showPushCampaign());

        // A new intent with a campaign_id gives a new push to show.
        client.onNewIntent(new Intent().putExtra("campaign_id", 1));
        assertTrue(client.showPushCampaign());
        assertEquals("willShowCreative 101 false", calls.get(1));
    }

    @Test
    public void moreGamesOpensTheServersPageForThisGame() throws Exception {
        serve(NewsServer.shippedData());
        // No session is needed. The page URL is built from the server property, the platform given
        // to the constructor and the package name.
        new NoodleNewsBaseClient(activity, "android").showMoreGames();
        idle();
        // The more-games fragment's view is the WebView itself.
        WebView page = (WebView) activity.getFragmentManager().findFragmentByTag("noodlenews_more_games").getView();
        assertEquals(server.url() + "/more_games/?platform=android&bundle_id=" + activity.getPackageName(),
                shadowOf(page).getLastLoadedUrl());
    }
}
