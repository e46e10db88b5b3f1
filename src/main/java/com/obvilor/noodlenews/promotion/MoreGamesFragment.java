/*
 * Builds the more-games address from the fragment arguments and loads it in a WebView that forms
 * the fragment's whole view.
 */
package com.obvilor.noodlenews.promotion;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the server's more-games page for this game and platform in a web view.
 */
public class MoreGamesFragment extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The arguments must hold more_games_url, platform and bundle_id; without arguments this
        // throws NullPointerException.
        Bundle args = getArguments();
        // For a base holding only scheme and host, platform android and bundle_id com.game, the
        // result is the base followed by /more_games/?platform=android&bundle_id=com.game.
        String url = Uri.parse(args.getString("more_games_url")).buildUpon()
                .appendEncodedPath("more_games/")
                .appendQueryParameter("platform", args.getString("platform"))
                .appendQueryParameter("bundle_id", args.getString("bundle_id"))
                .build().toString();
        WebView webView = new WebView(getActivity());
        // Links on the page open inside the web view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return webView;
    }
}
