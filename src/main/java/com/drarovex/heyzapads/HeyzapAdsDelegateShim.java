/*
 * Forwards Heyzap SDK ad callbacks to native code, turning each event into a notification-name
 * string plus the ad tag. One shared instance acts as both the status listener and the incentive
 * result listener. startListeningForCallbacks registers that instance with the interstitial, video
 * and incentivized ad types, and no events reach native code until it runs. Each callback then
 * calls nativePostNotification with the matching constant.
 */
package com.drarovex.heyzapads;

import android.util.Log;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;
import com.heyzap.sdk.ads.VideoAd;

public class HeyzapAdsDelegateShim implements
	HeyzapAds.OnStatusListener, HeyzapAds.OnIncentiveResultListener {

	/**
	 * Each value equals its constant's name, and native code receives these exact strings, so the
	 * native side must match them character for character.
	 */
	private static final String HZMediationDidFinishAdAudioNotification                = "HZMediationDidFinishAdAudioNotification";
    private static final String HZMediationWillStartAdAudioNotification                = "HZMediationWillStartAdAudioNotification";
    private static final String HZMediationDidClickAdNotification                      = "HZMediationDidClickAdNotification";
    private static final String HZMediationDidReceiveAdNotification                    = "HZMediationDidReceiveAdNotification";
    private static final String HZMediationDidFailToReceiveAdNotification              = "HZMediationDidFailToReceiveAdNotification";
    private static final String HZMediationDidHideAdNotification                       = "HZMediationDidHideAdNotification";
    private static final String HZMediationDidShowAdNotification                       = "HZMediationDidShowAdNotification";
    private static final String HZMediationDidFailToShowAdNotification                 = "HZMediationDidFailToShowAdNotification";
    private static final String HZMediationDidCompleteIncentivizedAdNotification       = "HZMediationDidCompleteIncentivizedAdNotification";
    private static final String HZMediationDidFailToCompleteIncentivizedAdNotification = "HZMediationDidFailToCompleteIncentivizedAdNotification";

    /**
     * Created on the first getInstance call and reused afterwards, so every registration below
     * points at the same object.
     */
    private static HeyzapAdsDelegateShim instance = null;

	protected HeyzapAdsDelegateShim() {
	}

	public static HeyzapAdsDelegateShim getInstance() {
		if (HeyzapAdsDelegateShim.instance == null) {
			HeyzapAdsDelegateShim.instance = new HeyzapAdsDelegateShim();
		}

		return HeyzapAdsDelegateShim.instance;
	}

	/**
	 * Implemented in native code through JNI; tag is the SDK's ad tag, or null for the audio
	 * events.
	 */
	private static native void nativePostNotification(String notification,
			String tag);

	/**
	 * The same instance is registered for the status events of all three ad types and for
	 * incentive results, and calling this again registers that same object again.
	 */
	public static void startListeningForCallbacks() {

		Log.d("[jdoe] HeyzapAdsDelegateShim", "startListeningForCallbacks");
		HeyzapAdsDelegateShim delegate = HeyzapAdsDelegateShim.getInstance();

		InterstitialAd.setOnStatusListener(delegate);
		VideoAd.setOnStatusListener(delegate);
		IncentivizedAd.setOnStatusListener(delegate);
		IncentivizedAd.setOnIncentiveResultListener(HeyzapAdsDelegateShim.getInstance());
	}

	@Override
	public void onAudioFinished() {
		// The audio callbacks receive no tag, so null is sent as the tag.
		nativePostNotification(HZMediationDidFinishAdAudioNotification, null);
	}

	@Override
	public void onAudioStarted() {
		nativePostNotification(HZMediationWillStartAdAudioNotification, null);
	}

	@Override
	public void onAvailable(String tag) {
		// An ad becoming available for a tag is reported as a successful receive.
		nativePostNotification(HZMediationDidReceiveAdNotification, tag);
	}

	@Override
	public void onClick(String tag) {
		nativePostNotification(HZMediationDidClickAdNotification, tag);
	}

	@Override
	public void onComplete(String tag) {
		Log.d("[jdoe][heyzap]", "completed ad with tag " + tag);
		// Completion and non-completion of an incentivized ad go to two separate notifications,
		// and only completion is also logged.
		nativePostNotification(HZMediationDidCompleteIncentivizedAdNotification, tag);
	}

	@Override
	public void onFailedToFetch(String tag) {
		// A fetch failure is reported separately from a show failure, so native code can tell
		// loading problems from display problems.
		nativePostNotification(HZMediationDidFailToReceiveAdNotification, tag);
	}

	@Override
	public void onFailedToShow(String tag) {
		nativePostNotification(HZMediationDidFailToShowAdNotification, tag);
	}

	@Override
	public void onHide(String tag) {
		nativePostNotification(HZMediationDidHideAdNotification, tag);
	}

	@Override
	public void onIncomplete(String tag) {
		nativePostNotification(HZMediationDidFailToCompleteIncentivizedAdNotification, tag);
	}

	@Override
	public void onShow(String tag) {
		nativePostNotification(HZMediationDidShowAdNotification, tag);
	}

}
