/*
 * Pairs a creative with the user's action and turns the pair into the JSON the server receives.
 */
package com.obvilor.noodlenews.promotion;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One view of a creative and how the user left it, as it is reported to the server.
 */
public class View
{
    public enum Action
    {
        POSITIVE,
        NEGATIVE
    }

    public final Creative creative;
    public final Action action;

    public View(Creative creative, Action action)
    {
        this.creative = creative;
        this.action = action;
    }

    public JSONObject getJSON() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("campaign_id", creative.campaign.id);
        json.put("creative_id", creative.id);
        // Lower-cased in Locale.ROOT, so POSITIVE gives "positive". Creative 3 of campaign 12
        // yields campaign_id 12, creative_id 3 and action positive.
        json.put("action", action.name().toLowerCase(Locale.ROOT));
        return json;
    }
}
