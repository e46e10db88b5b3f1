/*
 * Talks to a promotion server and picks which promotional creative to show. startSession builds
 * the Volley queue and GETs game/. That response sets the view-delay and child-directed config and
 * saves the games list. Then a background task POSTs session/, and its response fills campaigns,
 * user ids and support responses. The show, hit, dismiss and view-completion methods read and
 * update the shared campaigns, user and database, so the persisted view counts and last-view time
 * feed the next getCreative choice. startSession must run before any call that sends a request,
 * because the queue is created there.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.obvilor.noodlenews.common.CacheManager;
import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.GameConfig;
import com.obvilor.noodlenews.common.NoodleImageCache;
import com.obvilor.noodlenews.common.User;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.ImageCreative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.NativeCreative;
import com.obvilor.noodlenews.support.SupportResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NoodleNewsBaseClient extends NoodleNewsClient.NoodleNewsClientInternal implements INoodleNewsBaseClient {

    /**
     * Context for the database, package name, dialogs and showing creatives; every server URL is
     * built with this activity's package name as bundle_id.
     */
    protected Activity activity;
    /**
     * Stays null until setDelegate is called; every callback checks for null before using it.
     */
    private INoodleNewsClientDelegate delegate;
    /**
     * Null until startSession first runs; getGameDetails, viewCompleted,
     * sendSupportResponseAcknowledgement and the session task all add to it.
     */
    private RequestQueue _volleyQueue;
    private String platform;
    /**
     * Blocks startSession from running again, until the shared executor clears it two minutes
     * after a session starts.
     */
    protected boolean _sessionStarted = false;
    /**
     * Set from the intent extra, with -1 when it is absent, and set to null once a pushed creative
     * is shown; hasPushCampaign treats null and negative alike.
     */
    protected Integer pushedCampaignId = null;
    /**
     * Replaced by parseCampaigns in the order the server sends; getCreative walks it in reverse,
     * while forceShowCreative and getAvailableCount walk it forward.
     */
    protected List<Campaign> campaigns = new LinkedList<>();
    protected List<SupportResponse> supportResponses = new LinkedList<>();
    private GameConfig gameConfig;
    private User user;
    private Database database;
    /**
     * Static and single-threaded, so every instance shares it; its only job here is to clear
     * _sessionStarted later.
     */
    private static final ScheduledThreadPoolExecutor sessionTimeoutExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * CAMPAIGN counts campaigns that hold at least one unviewed non-native creative; CREATIVE
     * counts each such creative.
     */
    private enum AvailableCountType {
        CAMPAIGN,
        CREATIVE
    }

    /**
     * Reading the launch intent here captures a campaign id that arrives with the launch, before
     * onNewIntent can ever be called.
     */
    public NoodleNewsBaseClient(Activity activity, String platform) {
        this.activity = activity;
        this.platform = platform;
        this.gameConfig = new GameConfig();
        this.database = new Database(activity);
        this.user = database.getUser();
        this.delegate = null;

        onNewIntentPrivate(activity.getIntent());
    }

    /**
     * Readiness and view delays are not checked here. Example: campaign A has two unviewed image
     * creatives and B only viewed ones, so CAMPAIGN gives 1 and CREATIVE gives 2. The break leaves
     * only the inner loop.
     */
    private int getAvailableCount(AvailableCountType countType) {
        int count = 0;
        for (Campaign campaign : campaigns) {
            for (Creative creative : campaign.getAllCreatives()) {
                if (!creative.hasBeenViewed() && creative.type != Creative.Type.NATIVE) {
                    ++count;
                    if (countType == AvailableCountType.CAMPAIGN) {
                        break;
                    }
                }
            }
        }
        return count;
    }

    /**
     * A creative qualifies if it is ready and unviewed, or is viewed but persistent with
     * includeViewedPersistent set, and if no delay is active or it is persistent. Any
     * non-persistent match overwrites the pick, so a persistent one survives only if it matched
     * first. Example: campaigns [A, B] are visited B then A; persistent P in B, then
     * non-persistent N in A, gives N; persistent P1 in B and P2 in A gives P1.
     */
    private Creative getCreative(Creative.Type type, boolean includeViewedPersistent) {
        Timber.d("Checking for creative " + (type != null ? type.name() : ""));
        Creative creative = null;
        // Seconds since the epoch, compared strictly. Example: last view at 1000 and 60 seconds
        // between views gives 1060; at now 1030 the delay is active, and at 1060 it is not.
        boolean globalDelayActive =
                user.lastViewSecondsSinceEpoch + gameConfig.secondsBetweenViews > (System.currentTimeMillis() / 1000);
        List<Campaign> reverseCampaigns = new LinkedList<>(campaigns);
        Collections.reverse(reverseCampaigns);
        for (Campaign campaign : reverseCampaigns) {
            // A campaign is blocked by the global interval or by its own; persistent creatives
            // still pass the check below.
            boolean campaignDelayActive = globalDelayActive || (user.lastViewSecondsSinceEpoch + campaign.secondsBetweenViews) > (System.currentTimeMillis() / 1000);
            List<? extends Creative> creatives = new LinkedList<>();
            // A null type takes all creatives; a named type copies that list into the new list,
            // and the default branch only catches types outside the four listed.
            if (type == null) {
                creatives = campaign.getAllCreatives();
            } else {
                switch (type) {
                    case TEXT:
                        ((List<Creative>) creatives).addAll(campaign.textCreatives);
                        break;
                    case IMAGE:
                        ((List<Creative>) creatives).addAll(campaign.imageCreatives);
                        break;
                    case VIDEO:
                        ((List<Creative>) creatives).addAll(campaign.videoCreatives);
                        break;
                    case NATIVE:
                        ((List<Creative>) creatives).addAll(campaign.nativeCreatives);
                        break;
                    default:
                        creatives = campaign.getAllCreatives();
                }
            }
            Timber.d("Sifting through creatives " + creatives);
            for (Creative c : creatives) {
                // Native creatives are considered only when NATIVE is asked for by name; a null
                // type or any other type skips them.
                if (type == Creative.Type.NATIVE || c.type != Creative.Type.NATIVE) {
                    Timber.d("Creative " + c.id + " ready? " + (c.isReady() ? "YES" : "NO") + " / viewed? " + (c.hasBeenViewed() ? "YES" : "NO"));
                    if ((!campaignDelayActive || c.isPersistent()) && c.isReady() && (!c.hasBeenViewed() || (includeViewedPersistent && c.isPersistent()))) {
                        // Once something is chosen, only a non-persistent creative may replace it.
                        if (creative == null || !c.isPersistent()) {
                            creative = c;
                        }
                    }
                }
            }
        }
        return creative;
    }


    /**
     * The list is cleared only after the "campaigns" array is found, so a response without it
     * keeps the old campaigns; a bad entry mid-array keeps those parsed before it. View counts
     * come from the database so views from earlier sessions count. Errors are logged and
     * swallowed, so the session handler goes on to parseUserIDs.
     */
    private void parseCampaigns(JSONObject campaignResponse) {
        try {
            JSONArray campaignsJSON = campaignResponse.getJSONArray("campaigns");
            campaigns.clear();
            for (int i = 0; i < campaignsJSON.length(); ++i) {
                final JSONObject campaignJSON = campaignsJSON.getJSONObject(i);
                Campaign campaign = new Campaign(campaignJSON);
                for (Creative creative : campaign.getAllCreatives()) {
                    creative.viewCount = database.getViewCount(creative);
                }
                campaigns.add(campaign);
                Timber.d("Added campaign to list.");
            }
        } catch (Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Absent keys give 0 seconds and not child-directed, and the session POST later reads
     * childDirected.
     */
    private void parseGameDetails(JSONObject response) throws JSONException {
        gameConfig.secondsBetweenViews = response.optInt("seconds_between_views", 0);
        gameConfig.childDirected = response.optBoolean("child_directed", false);
    }

    /**
     * Only the keys of the "games" object are kept, as names in a set that drops duplicates; the
     * values are ignored. A missing "games" key is logged and the database is left unchanged.
     */
    private void parseGameList(JSONObject response) {
        try {
            JSONObject gamesJSON = response.getJSONObject("games");
            LinkedHashSet<String> allGames = new LinkedHashSet<>(gamesJSON.length());
            for (int i = 0; i < gamesJSON.length(); ++i) {
                allGames.add(gamesJSON.names().getString(i));
            }
            database.saveGameList(allGames, user);
        } catch (Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
        }
    }

    /**
     * Any missing field throws, which the session listener turns into
     * sessionResponseParsed(false); because the list is cleared first, a failure leaves only the
     * entries parsed before it.
     */
    private void parseSupportResponses(JSONObject sessionResponse) throws JSONException {
        supportResponses.clear();
        JSONArray responsesJSON = sessionResponse.getJSONArray("support_responses");
        for (int i = 0; i < responsesJSON.length(); ++i) {
            JSONObject responseJSON = responsesJSON.getJSONObject(i);
            int id = responseJSON.getInt("id");
            String message = responseJSON.getString("message");
            JSONArray identifiersJSON = responseJSON.getJSONArray("identifiers");
            List<String> identifiers = new LinkedList<>();
            for (int k = 0; k < identifiersJSON.length(); ++k) {
                identifiers.add(identifiersJSON.getString(k));
            }
            SupportResponse response = new SupportResponse(id, message, identifiers);
            supportResponses.add(response);
        }
    }

    /**
     * A missing "id" throws before support_id is read, so neither value changes and the user is
     * not saved; a missing support_id alone becomes an empty string.
     */
    private void parseUserIDs(JSONObject sessionResponse) {
        try {
            user.uuid = sessionResponse.getString("id");
            user.supportIdentifier = sessionResponse.optString("support_id", "");
            database.saveUser(user);
        } catch (Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
        }
    }

    /**
     * POSTs {"id": uuid, "support_ids": [response id]} to ack_content/; both listeners are empty,
     * so the server's reply and any error are dropped.
     */
    private void sendSupportResponseAcknowledgement(final SupportResponse response) {
        String ackURL;
        final Uri.Builder ackUrlBuilder = new Uri.Builder();
        ackUrlBuilder.scheme(NoodleNewsClient.server().getScheme())
                .encodedAuthority(NoodleNewsClient.server().getEncodedAuthority())
                .appendEncodedPath("ack_content/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("version", "1.3.3");
        ackURL = ackUrlBuilder.build().toString();
        try {
            List<Integer> supportIDs = new LinkedList<>();
            supportIDs.add(response.id);
            JSONObject responseToPost = new JSONObject();
            responseToPost.put("id", user.uuid);
            responseToPost.put("support_ids", new JSONArray(supportIDs));
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ackURL, responseToPost,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            );

            request.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(request);
        } catch (JSONException e) {
            throw new RuntimeException("Error creating JSON object to POST for support acknowledgement");
        }
    }

    private void showCreative(Creative.Type type, boolean includeViewedPersistent) {
        Creative creative = getCreative(type, includeViewedPersistent);
        showCreative(creative);

    }

    /**
     * Replaces the in-memory user with the database copy, picking up the games list from
     * parseGameList and the ids from parseUserIDs.
     */
    private void updateInstalledGames() {
        user = database.getUser();
    }


    /**
     * Only the first response with this id is handled: its message is shown in a dialog on the UI
     * thread, an acknowledgement is sent and it is removed locally. The break right after the
     * removal stops the for-each before it would touch the changed list. An unknown id does
     * nothing.
     */
    @Override
    public void acknowledgeSupportResponse(final int responseID) {
        for (final SupportResponse response : supportResponses) {
            if (response.id == responseID) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View titleView = activity.getLayoutInflater().inflate(R.layout.news_support_alert_header, null);
                builder.setCustomTitle(titleView);
                final TextView titleText = titleView.findViewById(R.id.support_title);
                titleText.setText("Game Support");
                builder.setNeutralButton(android.R.string.ok, null);

                builder.setMessage(response.message);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });

                sendSupportResponseAcknowledgement(response);
                supportResponses.remove(response);
                break;
            }
        }
    }

    @Override
    public int availableCampaignCount() {
        return getAvailableCount(AvailableCountType.CAMPAIGN);
    }

    /**
     * A dismissal still counts as a view and resets the view time. The break leaves only the inner
     * loop, so a matching id in a later campaign is handled as well.
     */
    @Override
    public void dismissedNativeCreative(int creativeId) {
        for (Campaign c : campaigns) {
            for (NativeCreative nc : c.nativeCreatives) {
                if (nc.id == creativeId) {
                    database.incrementViewCount(nc);
                    user.updateViewTime();
                    database.saveUser(user);
                    nc.showed(false, activity);
                    break;
                }
            }
        }
    }

    /**
     * Skips the readiness, view-count and delay checks and shows the first creative of that type
     * in forward list order; a null type shows nothing.
     */
    @Override
    public void forceShowCreative(Creative.Type type) {
        OUTER:
        for (Campaign c : campaigns) {
            for (Creative creative : c.getAllCreatives()) {
                if (type != null && type == creative.type) {
                    showCreative(creative);
                    break OUTER;
                }
            }
        }
    }

    /**
     * Joins the ids in list order; ids 4 and 7 give "4,7", and an empty list gives "".
     */
    @Override
    public String getAllSupportResponseIDs() {
        String output = "";

        for (int i = 0; i < supportResponses.size(); i++) {
            SupportResponse response = supportResponses.get(i);
            output += response.id;
            if (i < supportResponses.size() - 1) {
                output += ",";
            }
        }
        return output;
    }

    @Override
    public Campaign getCampaignById(int campaignId) {
        for (Campaign c : campaigns) {
            if (c.id == campaignId) {
                return c;
            }
        }
        return null;
    }

    /**
     * This GET starts the chain. Its success handler parses the config before startSessionPOST, so
     * childDirected is set before the session body is built, and reloads the user so the saved
     * game list is sent. On error nothing follows, so no session POST is made.
     */
    protected void getGameDetails() {
        final Uri.Builder gameUrlBuilder = new Uri.Builder();
        gameUrlBuilder.scheme(NoodleNewsClient.server().getScheme())
                .encodedAuthority(NoodleNewsClient.server().getEncodedAuthority())
                .appendEncodedPath("game/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("version", "1.3.3");

        final String url = gameUrlBuilder.build().toString();
        Timber.d("Getting game details (" + url + ")");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.d("GOT SERVER GAME INFO");
                        Timber.d(response.toString());
                        // Any exception here skips the rest, including startSessionPOST.
                        try {
                            parseGameDetails(response);
                            parseGameList(response);
                            updateInstalledGames();
                            startSessionPOST();
                        } catch (Exception ignored) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );

        request.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
        _volleyQueue.add(request);
    }

    @Override
    public String getNativeCreative() {
        return getNativeCreative(false);
    }

    @Override
    public String getNativeCreative(boolean includeViewedPersistent) {
        Creative creative = getCreative(Creative.Type.NATIVE, includeViewedPersistent);
        return creative != null ? creative.toString() : null;
    }

    @Override
    public String getSupportIdentifier() {
        return user != null ? user.supportIdentifier : null;
    }

    /**
     * Identifiers are joined with commas; ["a","b"] gives "a,b", an empty list gives "", and an
     * unknown id gives null.
     */
    @Override
    public String getSupportResponseContent(int id) {
        for (SupportResponse sp : supportResponses) {
            if (sp.id == id) {
                StringBuilder identifiersString = new StringBuilder();
                for (int i = 0; i < sp.identifiers.size(); ++i) {
                    if (i > 0) {
                        identifiersString.append(',');
                    }
                    identifiersString.append(sp.identifiers.get(i));
                }
                return identifiersString.toString();
            }
        }
        return null;
    }

    /**
     * The first response in server order, or -1 when there are none.
     */
    @Override
    public int getSupportResponseID() {
        return supportResponses.size() > 0 ? supportResponses.get(0).id : -1;
    }

    @Override
    public String getVideoCacheDirectoryPath() {
        Uri videoCachePath = CacheManager.getVideoCacheDirectoryUri(activity);
        return videoCachePath != null ? videoCachePath.getPath() : null;
    }

    @Override
    public boolean hasPendingCreative() {
        return hasPendingCreative(null, false);
    }

    @Override
    public boolean hasPendingCreative(Creative.Type type) {
        return getCreative(type, false) != null;
    }

    @Override
    public boolean hasPendingCreative(Creative.Type type, boolean includeViewedPersistent) {
        return getCreative(type, includeViewedPersistent) != null;
    }

    @Override
    public boolean hasPendingCreative(boolean includeViewedPersistent) {
        return getCreative(null, includeViewedPersistent) != null;
    }

    @Override
    public boolean hasPushCampaign() {
        return pushedCampaignId != null && pushedCampaignId >= 0;
    }

    /**
     * Same bookkeeping as dismissedNativeCreative, but reports a hit with showed(true).
     */
    @Override
    public void hitNativeCreative(int creativeId) {
        for (Campaign c : campaigns) {
            for (NativeCreative nc : c.nativeCreatives) {
                if (nc.id == creativeId) {
                    database.incrementViewCount(nc);
                    user.updateViewTime();
                    database.saveUser(user);
                    nc.showed(true, activity);
                    break;
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        onNewIntentPrivate(intent);
    }

    /**
     * Runs for the launch intent and each new one; an intent without the extra sets -1, which
     * drops a pushed id that has not been shown yet.
     */
    protected void onNewIntentPrivate(Intent intent) {
        // A pushed campaign's id comes in the intent's extras; -1 when the intent carries none.
        pushedCampaignId = intent.getIntExtra("campaign_id", -1);
    }

    protected void parseSessionError(VolleyError error) {

    }

    /**
     * Erases the stored counts and zeroes the last-view time, which ends the global delay; the
     * viewCount fields already loaded stay as they are until parseCampaigns reloads them.
     */
    @Override
    public void resetCreativeViews() {
        Timber.d("Resetting views...");
        for (Campaign c : campaigns) {
            for (Creative creative : c.getAllCreatives()) {
                Timber.d("Creative " + creative.id + " was viewed " + creative.viewCount + " times");
                database.eraseViewCount(creative);
            }
        }
        user.lastViewSecondsSinceEpoch = 0L;
        database.saveUser(user);
    }

    protected void sessionResponseParsed(boolean response) {

    }

    @Override
    public void setDelegate(INoodleNewsClientDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void showCreative() {
        showCreative(null, false);
    }

    /**
     * Records the view time, which starts the delays getCreative checks, but does not add to the
     * view count; viewCompleted does that. The delegate is told whether the creative is a video.
     */
    @Override
    public void showCreative(Creative creative) {
        if (creative != null) {
            creative.show(activity);
            user.updateViewTime();
            database.saveUser(user);

            if (delegate != null) {
                delegate.willShowCreative(creative, creative.type.equals(Creative.Type.VIDEO));
            }
        }
    }

    @Override
    public void showCreative(boolean includingViewedPersistentCreatives) {
        showCreative(null, includingViewedPersistentCreatives);
    }

    /**
     * The more-games URL is the server root with no path; the fragment receives it with the
     * platform and package name.
     */
    @Override
    public void showMoreGames() {
        Bundle bundle = new Bundle();
        Uri.Builder moreGamesUrlBuilder = new Uri.Builder();
        moreGamesUrlBuilder.scheme(NoodleNewsClient.server().getScheme())
                .encodedAuthority(NoodleNewsClient.server().getEncodedAuthority());
        String moreGamesURL = moreGamesUrlBuilder.build().toString();
        Timber.d("OPENING MORE GAMES - " + moreGamesURL);
        bundle.putString("more_games_url", moreGamesURL);
        bundle.putString("platform", platform);
        bundle.putString("bundle_id", activity.getApplicationContext().getPackageName());

        MoreGamesFragment fragment = new MoreGamesFragment();
        fragment.setArguments(bundle);
        fragment.show(activity.getFragmentManager(), "noodlenews_more_games");
    }

    /**
     * Prefers the first ready, unviewed non-native creative of the pushed campaign, then any ready
     * non-native one, with no delay check. If nothing is found, for example before campaigns load,
     * the id is kept so a later call can try again.
     */
    @Override
    public boolean showPushCampaign() {
        Creative creative = null;

        if (pushedCampaignId != null && pushedCampaignId >= 0) {
            Campaign campaign = getCampaignById(pushedCampaignId);
            if (campaign != null) {
                List<Creative> allCreatives = campaign.getAllCreatives();

                // Find first unviewed, ready non-native creative
                for (final Creative c : allCreatives) {
                    if (c.type != Creative.Type.NATIVE && !c.hasBeenViewed() && c.isReady()) {
                        creative = c;
                        break;
                    }
                }

                // Fall back to first ready non-native creative
                if (creative == null) {
                    for (final Creative c : allCreatives) {
                        if (c.type != Creative.Type.NATIVE && c.isReady()) {
                            creative = c;
                            break;
                        }
                    }
                }
            }
        }

        if (creative != null) {
            showCreative(creative);
            pushedCampaignId = null;
        }

        return creative != null;
    }

    @Override
    public void startSession() {
        // A call within two minutes of the last start does nothing.
        if (!_sessionStarted) {
            if (_volleyQueue != null) {
                // The previous session's dispatcher threads would otherwise run on.
                _volleyQueue.stop();
            }
            // A new queue with the Volley disk cache; the image loader shares it, and a batch
            // delay of 0 delivers each image response as soon as it arrives.
            BasicNetwork network = new BasicNetwork(new HurlStack());
            this._volleyQueue = new RequestQueue(CacheManager.getVolleyDiskCache(activity), network);
            _volleyQueue.start();
            ImageLoader imageLoader = new ImageLoader(_volleyQueue, new NoodleImageCache(activity.getCacheDir().getPath()));
            imageLoader.setBatchedResponseDelay(0);
            ImageCreative.setImageLoader(imageLoader);
            CacheManager.cleanVideoCache(activity);
            _sessionStarted = true;
            // Runs on the executor thread and only clears the flag; requests already queued are
            // not touched.
            sessionTimeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    _sessionStarted = false;
                }
            }, 2, TimeUnit.MINUTES);
            getGameDetails();
        }
    }

    /**
     * Run as an AsyncTask because getAdvertisingIdInfo blocks and must not run on the main thread.
     */
    protected void startSessionPOST() {
        new StartSessionPOSTTask().execute();
    }

    /**
     * Only tells the delegate; unlike viewCompleted, no POST is sent and no view is counted.
     */
    @Override
    public void viewAborted(final com.obvilor.noodlenews.promotion.View view) {
        if (delegate != null) {
            delegate.didDismissCreative(view.creative,
                    view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));
        }
    }

    /**
     * POSTs the view JSON plus the user id to campaign_view/. The finally block tells the delegate
     * and counts the view even when building the JSON fails; the RuntimeException is still thrown
     * after it.
     */
    @Override
    public void viewCompleted(final com.obvilor.noodlenews.promotion.View view) {
        String viewUrl;
        final Uri.Builder viewUrlBuilder = new Uri.Builder();
        viewUrlBuilder.scheme(NoodleNewsClient.server().getScheme()).encodedAuthority(NoodleNewsClient.server().getEncodedAuthority())
                .appendEncodedPath("campaign_view/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("version", "1.3.3");
        viewUrl = viewUrlBuilder.build().toString();
        try {
            final JSONObject viewResponse = view.getJSON();
            viewResponse.put("id", user.uuid);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, viewUrl, viewResponse,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            );
            request.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(request);
        } catch (JSONException e) {
            throw new RuntimeException("Error creating JSON object to POST for completed view");
        } finally {
            if (delegate != null) {
                delegate.didDismissCreative(view.creative,
                        view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));
            }
            database.incrementViewCount(view.creative);
        }
    }

    private class StartSessionPOSTTask extends AsyncTask<Void, Void, Void> {

        /**
         * On success the fresh info is stored and read back; when Play services are missing or I/O
         * fails, the last stored info is used instead. Other exceptions are not caught here.
         */
        private Database.AdInfoData getAdvertisingInfo() {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                Database.AdInfoData adInfoData = new Database.AdInfoData(adInfo);
                database.setAdvertisingInfo(adInfoData);
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                // Google Play services unavailable, use last stored advertising info
                return database.getAdvertisingInfo();
            }
            // Get and return stored advertising info
            return database.getAdvertisingInfo();
        }


        @Override
        public Void doInBackground(Void... voids) {
            final String url;
            final Uri.Builder sessionUrlBuilder = new Uri.Builder();
            sessionUrlBuilder.scheme(NoodleNewsClient.server().getScheme())
                    .encodedAuthority(NoodleNewsClient.server().getEncodedAuthority())
                    .appendEncodedPath("session/")
                    .appendQueryParameter("bundle_id", activity.getPackageName())
                    .appendQueryParameter("platform", platform)
                    .appendQueryParameter("version", "1.3.3");
            url = sessionUrlBuilder.build().toString();
            Map<String, Object> params = new HashMap<>(6);
            params.put("id", user.uuid);

            // For child-directed games no advertising id and no installed-games list leave the
            // device. parseGameDetails must run before this task, or childDirected keeps its
            // default false and advertising data and the game list are sent.
            if (!gameConfig.childDirected) {
                user.advertisingInfo = getAdvertisingInfo();
                // An empty advertising id sends neither the id nor the tracking flag.
                if (!user.advertisingInfo.getId().isEmpty()) {
                    params.put("advertising_id", user.advertisingInfo.getId());
                    params.put("advertising_limit_tracking", user.advertisingInfo.isLimitAdTrackingEnabled());
                }

                params.put("games", user.games);
            }

            if (user.gcmToken != null) {
                params.put("push_token", user.gcmToken);
            }

            params.put("language", Locale.getDefault().getLanguage());
            String country = Locale.getDefault().getCountry();
            if (country != null) {
                params.put("country", country);
            }
            final JSONObject sessionRequest = new JSONObject(params);
            Timber.d("Sending START SESSION request (" + url + ")");
            Timber.d(sessionRequest.toString());
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, sessionRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Timber.d("GOT SERVER START SESSION RESPONSE");
                            Timber.d(response.toString());
                            // parseCampaigns and parseUserIDs swallow their own errors, so only
                            // parseSupportResponses can send this to the false branch.
                            // updateInstalledGames runs after parseUserIDs has saved the user.
                            try {
                                parseCampaigns(response);
                                parseUserIDs(response);
                                parseSupportResponses(response);
                                updateInstalledGames();
                                sessionResponseParsed(true);
                            } catch (Exception e) {
                                sessionResponseParsed(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request goes only to parseSessionError, and
                            // sessionResponseParsed is not called.
                            parseSessionError(error);
                        }
                    }
            );

            request.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(request);
            return null;
        }
    }


}
