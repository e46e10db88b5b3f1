/*
 * Stand-in for the game's native side, which hosts this library: a Robolectric shadow of
 * HeyzapAdsDelegateShim's native method that keeps each notification the game would receive.
 */
package com.obvilor.noodlenews.stubs;

import com.drarovex.heyzapads.HeyzapAdsDelegateShim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Calls never reach native code; entries stay across tests until cleared.
 */
@Implements(HeyzapAdsDelegateShim.class)
public class ShadowHeyzapAdsDelegateShim {

    /**
     * Each notification as "name tag".
     */
    public static final List<String> notifications = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativePostNotification(String notification, String tag) {
        notifications.add(notification + " " + tag);
    }
}
