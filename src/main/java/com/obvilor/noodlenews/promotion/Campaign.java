/*
 * Parses one campaign object into its id, its view spacing and four per-type creative lists. The
 * campaign passes itself to each creative so the creative can build its key and report views.
 * getAllCreatives merges the lists back into one list sorted by order.
 */
package com.obvilor.noodlenews.promotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign from the session answer, with its creatives sorted by type.
 */
public class Campaign
{
    public final int id;
    public final int secondsBetweenViews;
    public final List<TextCreative> textCreatives = new LinkedList<>();
    public final List<ImageCreative> imageCreatives = new LinkedList<>();
    public final List<VideoCreative> videoCreatives = new LinkedList<>();
    public final List<NativeCreative> nativeCreatives = new LinkedList<>();

    public Campaign(JSONObject campaignJson) throws JSONException
    {
        id = campaignJson.getInt("id");
        // An absent value means 0 seconds.
        secondsBetweenViews = campaignJson.optInt("seconds_between_views", 0);
        JSONArray creativesJson = campaignJson.getJSONArray("creatives");
        for (int i = 0; i < creativesJson.length(); ++i)
        {
            JSONObject creativeJson = creativesJson.getJSONObject(i);
            // The type string is upper-cased in Locale.US, so "video" becomes VIDEO under any
            // device locale. A type outside the enum throws IllegalArgumentException and aborts
            // the whole campaign.
            switch (Creative.Type.valueOf(creativeJson.getString("type").toUpperCase(Locale.US)))
            {
                case TEXT:
                    textCreatives.add(new TextCreative(this, creativeJson));
                    break;
                case IMAGE:
                    imageCreatives.add(new ImageCreative(this, creativeJson));
                    break;
                case VIDEO:
                    videoCreatives.add(new VideoCreative(this, creativeJson));
                    break;
                case NATIVE:
                    nativeCreatives.add(new NativeCreative(this, creativeJson));
                    break;
            }
        }
    }

    /**
     * Every creative of the campaign, in order.
     */
    public List<Creative> getAllCreatives()
    {
        // A new list on each call, so callers may change it without touching the campaign.
        List<Creative> all = new ArrayList<>();
        all.addAll(textCreatives);
        all.addAll(imageCreatives);
        all.addAll(videoCreatives);
        all.addAll(nativeCreatives);
        // Collections.sort is stable, so creatives with equal order keep the text, image, video,
        // native sequence in which they were added. With orders 2, 0 and 0 for a text, an image
        // and a video creative, the result is image, video, text.
        Collections.sort(all, new Comparator<Creative>()
        {
            @Override
            public int compare(Creative a, Creative b)
            {
                return Integer.compare(a.order, b.order);
            }
        });
        return all;
    }
}
