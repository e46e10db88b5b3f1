/*
 * Stand-in for the Heyzap ads SDK's InterstitialAd: keeps the status listener it is given, so that a caller
 * can deliver an ad event to it. No ad is fetched or shown.
 */
package com.heyzap.sdk.ads;

public class InterstitialAd {

	public static HeyzapAds.OnStatusListener statusListener;

	public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
		statusListener = listener;
	}
}
