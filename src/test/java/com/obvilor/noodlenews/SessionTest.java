/*
 * Checks the session exchange with the local server. It covers what the client posts to session/
 * (language, installed games, advertising data) and what it keeps from the answer (user id,
 * support id, campaigns, support responses). It also checks that the client still works when the
 * server cannot be reached. Client state outlives one client object, so several tests build
 * another client on the same activity to check that views, the user id and acknowledged answers
 * carry over. Advertising data is written through Database before the session starts, so the
 * request can include it.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.stubs.NewsServer;

import java.net.ServerSocket;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionTest extends ClientTestBase {

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Robolectric's package manager lists only packages installed this way.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void startSessionSendsTheDeviceAndKeepsTheAnswer() throws Exception {
        serve(NewsServer.shippedData());
        install("com.example.ramenrush");
        // The second argument of Info is the limit-tracking flag, which is sent as
        // advertising_limit_tracking.
        new Database(activity).setAdvertisingInfo(new Database.AdInfoData(new AdvertisingIdClient.Info("ad-1", true)));

        NoodleNewsBaseClient client = startedClient();
        JSONObject session = server.received("session/").get(0);
        // A first session sends a null id, and the server then makes a new user id.
        assertTrue(session.isNull("id"));
        assertEquals(Locale.getDefault().getLanguage(), session.getString("language"));
        assertEquals("[\"com.example.ramenrush\"]", session.getJSONArray("games").toString());
        assertEquals("ad-1", session.getString("advertising_id"));
        assertTrue(session.getBoolean("advertising_limit_tracking"));
        assertEquals(2, client.availableCampaignCount());
        // The server builds the support id as support- plus the first eight characters of the user
        // id.
        assertTrue(client.getSupportIdentifier().startsWith("support-"));

        // A second start within two minutes does nothing.
        client.startSession();
        idle();
        // Each started session asks game/ once, so a count of one shows the second start sent
        // nothing.
        assertEquals(1, server.received("game/").size());

        // The next client is the same user.
        NoodleNewsBaseClient next = new NoodleNewsBaseClient(activity, "android");
        // The support identifier is stored, so the new client has it before any session.
        assertEquals(client.getSupportIdentifier(), next.getSupportIdentifier());
        next.startSession();
        await(() -> server.received("session/").size() == 2);
        // substring(8) drops the eight-character "support-" prefix, leaving the first eight
        // characters of the stored user id, which the second session must send back.
        assertEquals(client.getSupportIdentifier().substring(8), server.received("session/").get(1).getString("id").substring(0, 8));
    }

    @Test
    public void childDirectedGameSendsNoAdvertisingDataNorGames() throws Exception {
        JSONObject data = NewsServer.shippedData();
        // child_directed reaches the client in the game/ answer.
        game(data).put("child_directed", true);
        serve(data);
        install("com.example.ramenrush");
        new Database(activity).setAdvertisingInfo(new Database.AdInfoData(new AdvertisingIdClient.Info("ad-1", false)));

        startedClient();
        JSONObject session = server.received("session/").get(0);
        // Neither the advertising id nor the installed game is sent, though both are present on
        // the device.
        assertFalse(session.has("advertising_id"));
        assertFalse(session.has("games"));
    }

    @Test
    public void supportAnswersAreShownAcknowledgedAndDropped() throws Exception {
        serve(NewsServer.shippedData());
        NoodleNewsBaseClient client = startedClient();
        // Of the open answers 7 and 9, the single-id call gives 7.
        assertEquals(7, client.getSupportResponseID());
        assertEquals("7,9", client.getAllSupportResponseIDs());
        assertEquals("ticket-7,bowl-42", client.getSupportResponseContent(7));
        // An answer without content gives an empty string, while an id not in the list, such as 8,
        // gives null.
        assertEquals("", client.getSupportResponseContent(9));
        assertNull(client.getSupportResponseContent(8));

        // Acknowledging an id the client does not hold shows no dialog.
        client.acknowledgeSupportResponse(8);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client.acknowledgeSupportResponse(7);
        // The acknowledgement is posted in the background, so the test waits for it before reading
        // the dialog.
        await(() -> server.received("ack_content/").size() == 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = shadowOf(dialog).getCustomTitleView().findViewById(R.id.support_title);
        assertEquals("Game Support", title.getText().toString());
        assertEquals("Your lost bowls have been restored.", shadowOf(dialog).getMessage().toString());
        assertEquals("[7]", server.received("ack_content/").get(0).getJSONArray("support_ids").toString());
        // 7 is dropped from the client's list once it is acknowledged.
        assertEquals("9", client.getAllSupportResponseIDs());

        // A new session still lacks 7, because the server leaves out answers this user id has
        // acknowledged.
        assertEquals("9", startedClient().getAllSupportResponseIDs());
    }

    @Test
    public void resetCreativeViewsMakesViewedCreativesPendingAgain() throws Exception {
        JSONObject data = dataWith(101);
        // A 300-second game delay keeps the viewed 101 from being pending again within this test.
        game(data).put("seconds_between_views", 300);
        serve(data);
        NoodleNewsBaseClient client = startedClient();
        client.showCreative();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(client.hasPendingCreative());

        NoodleNewsBaseClient next = startedClient();
        // Views outlive the client, so a new session still finds 101 viewed.
        assertFalse(next.hasPendingCreative());
        next.resetCreativeViews();
        assertTrue(next.hasPendingCreative());
        // The reset is stored too: a third client sees 101 pending.
        assertTrue(startedClient().hasPendingCreative());
    }

    @Test
    public void clientStaysUsableWhenTheServerFails() throws Exception {
        // A port taken from a socket that is then closed has no listener, so the client's requests
        // are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("noodlenews.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        NoodleNewsBaseClient unreached = new NoodleNewsBaseClient(activity, "android");
        unreached.startSession();
        // There is no condition to await, so fifty idles give the failed request time to end.
        for (int i = 0; i < 50; ++i) {
            idle();
        }
        assertFalse(unreached.hasPendingCreative());
        assertEquals(-1, unreached.getSupportResponseID());

        JSONObject data = NewsServer.shippedData();
        // Without support_responses in the data, the server leaves that key out of the answer.
        data.remove("support_responses");
        serve(data);
        NoodleNewsBaseClient client = startedClient();
        // This test wrote no advertising info, so none is sent.
        assertFalse(server.received("session/").get(0).has("advertising_id"));
        assertEquals(-1, client.getSupportResponseID());
        // Earlier failed requests leave nothing that stops a later client from getting its
        // campaigns.
        assertTrue(client.hasPendingCreative(com.obvilor.noodlenews.promotion.Creative.Type.TEXT));
    }
}
