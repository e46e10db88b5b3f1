/*
 * Lists the calls a game makes on the news client: starting a session, checking for and showing
 * creatives, reporting native creative hits and dismissals, push campaigns, the more-games page
 * and support responses. ExampleHost sets a delegate and calls startSession before it polls
 * hasPendingCreative.
 */
package com.obvilor.noodlenews;

import android.content.Intent;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * What a game calls on the news client.
 */
public interface INoodleNewsBaseClient {

    void acknowledgeSupportResponse(int responseID);

    int availableCampaignCount();

    void dismissedNativeCreative(int creativeId);

    void forceShowCreative(Creative.Type type);

    String getAllSupportResponseIDs();

    String getNativeCreative();

    String getNativeCreative(boolean includeViewedPersistent);

    String getSupportIdentifier();

    String getSupportResponseContent(int id);

    int getSupportResponseID();

    boolean hasPendingCreative();

    boolean hasPendingCreative(Creative.Type type);

    boolean hasPendingCreative(Creative.Type type, boolean includeViewedPersistent);

    /**
     * The overloads narrow the check by creative type, by whether viewed persistent creatives
     * count, or by both.
     */
    boolean hasPendingCreative(boolean includeViewedPersistent);

    boolean hasPushCampaign();

    void hitNativeCreative(int creativeId);

    void onNewIntent(Intent intent);

    void resetCreativeViews();

    void setDelegate(INoodleNewsClientDelegate delegate);

    void showCreative();

    void showCreative(Creative creative);

    void showCreative(boolean includingViewedPersistentCreatives);

    void showMoreGames();

    boolean showPushCampaign();

    void startSession();
}
