/*
 * Holds the one client that the promotion classes report to, plus what every request shares: the
 * server address and the retry policy. Each NoodleNewsClientInternal stores itself in the static
 * field when it is constructed, so creatives and their fragments reach it through internal.
 */
package com.obvilor.noodlenews;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.View;

/**
 * Ties creatives to the client that shows them, and holds what every request of the client shares.
 */
public class NoodleNewsClient {

    /**
     * Null until the first NoodleNewsClientInternal is constructed.
     */
    private static NoodleNewsClientInternal client;

    /**
     * The client that the creative with this key reports to: the one constructed last.
     */
    public static NoodleNewsClientInternal internal(String key) {
        return client;
    }

    /**
     * The news server's scheme and host, from the noodlenews.server system property.
     */
    public static Uri server() {
        // Read on every call, so a change to the property affects later requests.
        return Uri.parse(System.getProperty("noodlenews.server", "https://news.publisher.example"));
    }

    /**
     * What the promotion classes call on the client.
     */
    public abstract static class NoodleNewsClientInternal {

        protected NoodleNewsClientInternal() {
            // A later construction replaces the earlier one, so only the newest instance receives
            // reports.
            client = this;
        }

        public abstract Campaign getCampaignById(int campaignId);

        public abstract String getVideoCacheDirectoryPath();

        public abstract void viewCompleted(View view);

        public abstract void viewAborted(View view);
    }

    /**
     * Ten seconds a try, one retry.
     */
    public static class NewsRetryPolicy extends DefaultRetryPolicy {

        public NewsRetryPolicy() {
            // Volley's DefaultRetryPolicy adds timeout times multiplier on each retry, so the
            // first try waits 10000 ms and the single retry waits 20000 ms.
            super(10000, 1, 1f);
        }
    }
}
