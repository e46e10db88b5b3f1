/*
 * Base class for a campaign's creatives. It parses the fields every type shares, fills the
 * fragment arguments in startShow, and turns the user's choice into a View reported to the client.
 * Subclasses decide readiness and how to show. Fragments carry only the key and ids in their
 * bundle and look the creative up through NoodleNewsClient on each action; the lookup gives null
 * once the campaign is gone.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A creative of a campaign. Its fragment finds it again through the client by campaign and creative
 * id, so a fragment the system recreates still reports to it.
 */
public abstract class Creative
{
    public enum Type
    {
        TEXT,
        IMAGE,
        VIDEO,
        NATIVE
    }

    public final Type type;
    public final int id;
    public final Campaign campaign;
    /**
     * Names the creative across sessions; its view count is stored under it.
     */
    public final String key;
    /**
     * The sort key in Campaign.getAllCreatives; 0 when absent.
     */
    public int order;
    /**
     * Database keeps this in step through incrementViewCount and eraseViewCount.
     */
    public int viewCount = 0;
    public final String positiveText;
    public final String negativeText;
    private final boolean branded;
    private final boolean persistent;
    private final String url;

    public Creative(Type type, Campaign campaign, JSONObject creativeJson) throws JSONException
    {
        this.type = type;
        this.campaign = campaign;
        id = creativeJson.getInt("id");
        // Campaign 12 with creative 3 gives the key 12_3.
        key = campaign.id + "_" + id;
        order = creativeJson.optInt("order", 0);
        // optString with a null fallback leaves these null when the JSON lacks them, so the
        // fragment may receive null button texts.
        positiveText = creativeJson.optString("positive_text", null);
        negativeText = creativeJson.optString("negative_text", null);
        branded = creativeJson.optBoolean("branded", false);
        persistent = creativeJson.optBoolean("persistent", false);
        url = creativeJson.optString("url", null);
    }

    public abstract boolean isReady();

    public abstract void show(Activity activity);

    /**
     * A persistent creative may be shown again after it has been viewed, and ignores the delays.
     */
    public boolean isPersistent()
    {
        return persistent;
    }

    public boolean hasBeenViewed()
    {
        // Any stored view counts, whatever its action was.
        return viewCount > 0;
    }

    /**
     * Logs the show and, given a bundle, fills it with what the creative's fragment needs.
     */
    public void startShow(Activity activity, Bundle args)
    {
        Timber.d("Showing creative " + id + " of campaign " + campaign.id);
        // ImageCreative always passes a bundle; with null, the method only logs.
        if (args != null)
        {
            args.putString("key", key);
            args.putInt("campaign_id", campaign.id);
            args.putInt("creative_id", id);
            args.putBoolean("branded", branded);
            args.putString("alert_positive_text", positiveText);
            args.putString("alert_negative_text", negativeText);
        }
    }

    /**
     * Opens the creative's link, if it has one, and reports a positive view.
     */
    public void doPositiveAction(int campaignId, int creativeId, Activity activity)
    {
        Timber.d("Positive action on creative " + creativeId + " of campaign " + campaignId);
        if (url != null)
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // Reports to whichever client NoodleNewsClient holds, with this creative inside the View.
        NoodleNewsClient.internal(key).viewCompleted(new View(this, View.Action.POSITIVE));
    }

    public void doNegativeAction(int campaignId, int creativeId)
    {
        Timber.d("Negative action on creative " + creativeId + " of campaign " + campaignId);
        NoodleNewsClient.internal(key).viewCompleted(new View(this, View.Action.NEGATIVE));
    }

    @Override
    public String toString()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("campaign_id", campaign.id);
            json.put("type", type.name());
            json.put("positive_text", positiveText);
            json.put("negative_text", negativeText);
            // Only the id, campaign id, type and the two texts are written. put with a null value
            // drops the key, so a missing text leaves no field.
            return json.toString();
        }
        catch (JSONException e)
        {
            // Reached only if put throws JSONException.
            return "{}";
        }
    }

    public static class CreativeFragment extends DialogFragment
    {
        protected String key;
        protected int campaignId;
        protected int creativeId;
        protected boolean branded;
        protected String positiveText;
        protected String negativeText;

        /**
         * A null bundle leaves the fields unchanged.
         */
        protected void parseBundle(Bundle bundle)
        {
            if (bundle != null)
            {
                key = bundle.getString("key");
                campaignId = bundle.getInt("campaign_id");
                creativeId = bundle.getInt("creative_id");
                branded = bundle.getBoolean("branded");
                positiveText = bundle.getString("alert_positive_text");
                negativeText = bundle.getString("alert_negative_text");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            // The arguments hold every value parseBundle reads.
            if (getArguments() != null)
            {
                // Copies the arguments into the saved state, so parseBundle(savedInstanceState)
                // restores the same fields after the system recreates the fragment.
                outState.putAll(getArguments());
            }
            super.onSaveInstanceState(outState);
        }

        protected void positiveClicked()
        {
            Creative creative = getCreative();
            if (creative != null)
            {
                creative.doPositiveAction(campaignId, creativeId, getActivity());
            }
            // dismiss does not call onCancel, so a positive click reports only a positive view.
            dismiss();
        }

        /**
         * The negative button and back both cancel the dialog.
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Runs for the negative button, for back and for the close control of visual
            // creatives, and reports a negative view each time.
            super.onCancel(dialog);
            Creative creative = getCreative();
            if (creative != null)
            {
                creative.doNegativeAction(campaignId, creativeId);
            }
        }

        /**
         * Null when the client's campaigns no longer hold the creative.
         */
        protected Creative getCreative()
        {
            // Searches the merged list of the client's campaign, comparing creative ids only.
            Campaign campaign = NoodleNewsClient.internal(key).getCampaignById(campaignId);
            if (campaign != null)
            {
                for (Creative creative : campaign.getAllCreatives())
                {
                    if (creative.id == creativeId)
                    {
                        return creative;
                    }
                }
            }
            return null;
        }
    }

    public static class VisualCreativeFragment extends CreativeFragment
    {
        /**
         * Inflates the visual creative's layout with only the view of this id shown, and the close
         * control cancelling the dialog.
         */
        protected android.view.View setupDialog(LayoutInflater inflater, int viewId)
        {
            // Inflated without a parent.
            android.view.View view = inflater.inflate(R.layout.news_visual_creative, null);
            view.findViewById(R.id.news_video).setVisibility(android.view.View.GONE);
            view.findViewById(R.id.news_image).setVisibility(android.view.View.GONE);
            // Shown after both views are hidden, so viewId must name a view in this layout, such
            // as news_image.
            view.findViewById(viewId).setVisibility(android.view.View.VISIBLE);
            view.findViewById(R.id.news_close).setOnClickListener(new android.view.View.OnClickListener()
            {
                public void onClick(android.view.View v)
                {
                    // Uses cancel rather than dismiss, so onCancel reports the negative action.
                    getDialog().cancel();
                }
            });
            return view;
        }

        protected void applyBranding(android.view.View view)
        {
            // Reads the branded flag that parseBundle set, so parseBundle must run first.
            view.findViewById(R.id.news_branding).setVisibility(branded ? android.view.View.VISIBLE : android.view.View.GONE);
        }

        protected void abortView()
        {
            Creative creative = getCreative();
            if (creative != null)
            {
                // Reported through viewAborted rather than viewCompleted, with the NEGATIVE
                // action. The dismiss that follows does not call onCancel, so no second negative
                // view is sent.
                NoodleNewsClient.internal(key).viewAborted(new View(creative, View.Action.NEGATIVE));
            }
            dismiss();
        }
    }
}
