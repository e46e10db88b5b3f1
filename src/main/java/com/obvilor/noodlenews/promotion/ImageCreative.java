/*
 * Shows one image in a dialog fragment. Construction starts loading the image through the shared
 * static ImageLoader, and isReady turns true once a bitmap arrives. show passes the creative's
 * arguments plus the image URL to an ImageFragment. The fragment loads the same URL into its view
 * and treats a tap on the image as the positive action.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obvilor.noodlenews.R;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ImageCreative extends Creative
{
    /**
     * Set by the client when its session starts, before any image creative is built.
     */
    private static ImageLoader imageLoader;

    public final String imageUrl;
    /**
     * Written from ImageLoader callbacks, which Volley delivers on the main thread.
     */
    private boolean imageLoaded = false;

    public ImageCreative(Campaign campaign, JSONObject creativeJson) throws JSONException
    {
        super(Type.IMAGE, campaign, creativeJson);
        imageUrl = creativeJson.getString("image_url");
        // Fetched at once, so the image is in the cache when the creative is shown.
        imageLoader.get(imageUrl, new ImageLoader.ImageListener()
        {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
            {
                // Volley first answers with a null bitmap when the image is not yet cached, then
                // again with the image, so only a non-null bitmap counts.
                if (response.getBitmap() != null)
                {
                    imageLoaded = true;
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On failure imageLoaded stays false, so isReady keeps returning false.
                Timber.e("Image " + imageUrl + " could not be loaded: " + error);
            }
        });
    }

    public static void setImageLoader(ImageLoader loader)
    {
        imageLoader = loader;
    }

    @Override
    public boolean isReady()
    {
        return imageLoaded;
    }

    @Override
    public void show(Activity activity)
    {
        Bundle args = new Bundle();
        super.startShow(activity, args);
        args.putString("image_url", imageUrl);

        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        // The tag lets callers find the fragment through the FragmentManager.
        fragment.show(activity.getFragmentManager(), "noodlenews_image");
    }

    public static class ImageFragment extends Creative.VisualCreativeFragment
    {
        /**
         * Set by parseBundle from the image_url argument.
         */
        String url;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Must be requested before the dialog's content is set, which is why it happens here
            // and not in onCreateView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // After recreation, the saved state holds the arguments that onSaveInstanceState
            // copied, so parseBundle restores url and the shared fields.
            if (savedInstanceState != null)
            {
                parseBundle(savedInstanceState);
            }
            View view = super.setupDialog(inflater, R.id.news_image);
            ImageView imageView = view.findViewById(R.id.news_image);
            // Resource ids of 0 mean no placeholder or error image is set.
            imageLoader.get(url, ImageLoader.getImageListener(imageView, 0, 0));
            // A tap on the image is the positive action.
            imageView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    positiveClicked();
                }
            });
            super.applyBranding(view);
            return view;
        }

        @Override
        protected void parseBundle(Bundle bundle)
        {
            super.parseBundle(bundle);
            if (bundle != null)
            {
                url = bundle.getString("image_url");
            }
        }

        @Override
        public void setArguments(Bundle bundle)
        {
            // The bundle is parsed before it is stored, so url and the shared fields are set as
            // soon as show passes its bundle.
            parseBundle(bundle);
            super.setArguments(bundle);
        }
    }
}
