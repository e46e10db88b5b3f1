/*
 * Gives each Robolectric test a new activity, a local news server fed with editable JSON data, and
 * helpers that run the main looper until the client's background work has landed. A test usually
 * trims or edits the shipped data with dataWith and game, then calls serve. serve starts the
 * server and points the client at it through the noodlenews.server system property, after which
 * the test calls startedClient. The After step stops the server and clears that property, so no
 * test reaches the previous test's server.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obvilor.noodlenews.promotion.VideoCreative;
import com.obvilor.noodlenews.stubs.NewsServer;
import com.obvilor.noodlenews.stubs.ShadowNoodleNewsClientDrarovexDelegate;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a client against the news-server stand-in, as a game would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {

    protected Activity activity;
    protected NewsServer server;

    @Before
    public void setUpActivity() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow delegate keeps its calls in a static list, which would otherwise carry
        // entries from earlier tests into this test's assertions.
        ShadowNoodleNewsClientDrarovexDelegate.calls.clear();
        // Each test gets a new cache directory, as a new process finds its own.
        Field videoCacheDir = VideoCreative.class.getDeclaredField("_videoCacheDir");
        videoCacheDir.setAccessible(true);
        // The field is private and static, so it is reached by reflection, and set(null, null)
        // needs no instance.
        videoCacheDir.set(null, null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("noodlenews.server");
    }

    protected JSONObject game(JSONObject data) throws Exception {
        return data.getJSONObject("games").getJSONObject(activity.getPackageName());
    }

    /**
     * The shipped data with only the creatives of these ids left in its campaigns.
     */
    protected JSONObject dataWith(int... creativeIds) throws Exception {
        JSONObject data = NewsServer.shippedData();
        JSONArray campaigns = game(data).getJSONArray("campaigns");
        // Creatives are kept in data order, not creativeIds order. A campaign holding none of the
        // ids stays in the list with an empty creatives array. An id passed twice keeps its
        // creative twice.
        for (int i = 0; i < campaigns.length(); ++i) {
            JSONArray creatives = campaigns.getJSONObject(i).getJSONArray("creatives");
            JSONArray kept = new JSONArray();
            for (int k = 0; k < creatives.length(); ++k) {
                for (int id : creativeIds) {
                    if (creatives.getJSONObject(k).getInt("id") == id) {
                        kept.put(creatives.getJSONObject(k));
                    }
                }
            }
            campaigns.getJSONObject(i).put("creatives", kept);
        }
        return data;
    }

    protected void serve(JSONObject data) throws Exception {
        server = NewsServer.start(data);
        // The port is only known once the server is bound, so the property is set here. serve must
        // run before startedClient for the session to reach this server.
        System.setProperty("noodlenews.server", server.url());
    }

    /**
     * A new client whose session has been answered with the campaigns.
     */
    protected NoodleNewsBaseClient startedClient() {
        NoodleNewsBaseClient client = new NoodleNewsBaseClient(activity, "android");
        client.startSession();
        // Knowing campaign 1 is taken as proof that the session answer arrived, so served data
        // without a campaign of id 1 makes this time out.
        await(() -> client.getCampaignById(1) != null);
        return client;
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    protected static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only between polls, so a condition that blocks is never cut
            // short.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The short sleep lets background threads (HTTP requests, downloads) post their
            // results before the next idle runs them.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
