/*
 * Relays creative show and dismiss callbacks to native code, logging each event under the "[NN]
 * JAVA" tag and then passing the creative and its auto-activate flag unchanged to a matching
 * static native method.
 */
package com.obvilor.noodlenewsapportable;

import android.util.Log;

import com.obvilor.noodlenews.INoodleNewsClientDelegate;
import com.obvilor.noodlenews.promotion.Creative;

public class NoodleNewsClientDrarovexDelegate implements INoodleNewsClientDelegate {

	@Override
	public void didDismissCreative(Creative creative, boolean autoActivate) {
		Log.d("[NN] JAVA", "didDismissCreative");
		nativeDidDismissCreative(creative, autoActivate);
	}

	@Override
	public void willShowCreative(Creative creative, boolean autoActivate) {
		Log.d("[NN] JAVA", "willShowCreative");
		nativeWillShowCreative(creative, autoActivate);
	}

	/**
	 * Bound through JNI; if no loaded native library provides these methods, the first callback
	 * throws UnsatisfiedLinkError.
	 */
	public static native void nativeDidDismissCreative(Creative creative, boolean autoActivate);

	public static native void nativeWillShowCreative(Creative creative, boolean autoActivate);
}
