/*
 * Builds a native creative from campaign JSON, keeping its button texts and a data object tagged
 * with the creative id. It draws no UI itself. The host app presents it and reports the user's
 * choice through showed, which starts the show and runs the positive or negative action. toString
 * merges the data entries into the superclass's JSON form.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NativeCreative extends Creative
{
    public final String positiveText;
    public final String negativeText;
    public final JSONObject data;

    public static final String TAG = "[NN]NativeCreative";

    public NativeCreative(Campaign campaign, JSONObject creativeJson) throws JSONException
    {
        super(Type.NATIVE, campaign, creativeJson);

        // Both texts are required; a missing key throws JSONException and the creative is not
        // built.
        positiveText = creativeJson.getString("positive_text");
        negativeText = creativeJson.getString("negative_text");
        JSONObject dataTmp;
        // A missing or non-object "data" does not abort construction; an empty object is used
        // instead.
        try
        {
            dataTmp = creativeJson.getJSONObject("data");
        }
        catch (JSONException e)
        {
            dataTmp = new JSONObject();
            Timber.e(e, "Trouble parsing native creative data");
        }
        // Overwrites any "nnid" already in data, so the host can always map the data back to this
        // creative.
        dataTmp.put("nnid", this.id);
        data = dataTmp;
        order = Integer.MAX_VALUE;
    }

    @Override
    public boolean isReady()
    {
        return true;
    }

    @Override
    public void show(Activity activity)
    {
        // Nothing
    }

    /**
     * startShow gets null because no fragment arguments are built here. Only the positive action
     * receives the activity.
     */
    public void showed(boolean positive, Activity activity)
    {
        super.startShow(activity, null);
        if (positive)
        {
            doPositiveAction(campaign.id, id, activity);
        }
        else
        {
            doNegativeAction(campaign.id, id);
        }
    }

    @Override
    public String toString()
    {
        try
        {
            // Keys from data overwrite same-named keys of the base JSON. Any JSONException yields
            // "{}".
            JSONObject full = new JSONObject(super.toString());
            Iterator<String> iter = data.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                full.put(key, data.get(key));
            }
            return full.toString();
        }
        catch (JSONException e)
        {
            Timber.e(e.getStackTrace().toString());
        }
        return "{}";
    }

}
