/*
 * Stand-in for the Heyzap ads SDK's IncentivizedAd: keeps the listeners it is given, so that a
 * caller can deliver an ad event to them. No ad is fetched or shown.
 */
package com.heyzap.sdk.ads;

public class IncentivizedAd {

	public static HeyzapAds.OnStatusListener statusListener;
	public static HeyzapAds.OnIncentiveResultListener incentiveResultListener;

	public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
		statusListener = listener;
	}

	public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
		incentiveResultListener = listener;
	}
}
