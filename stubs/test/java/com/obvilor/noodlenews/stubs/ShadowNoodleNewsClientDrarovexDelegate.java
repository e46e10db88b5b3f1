/*
 * Stand-in for the game's native side, which hosts this library: a Robolectric shadow of
 * NoodleNewsClientDrarovexDelegate's native methods that keeps each call the game would receive.
 */
package com.obvilor.noodlenews.stubs;

import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenewsapportable.NoodleNewsClientDrarovexDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Neither call reaches native code; each only appends to the shared list, which keeps entries
 * until cleared.
 */
@Implements(NoodleNewsClientDrarovexDelegate.class)
public class ShadowNoodleNewsClientDrarovexDelegate {

    /**
     * Each call as "method creative-id flag".
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeWillShowCreative(Creative creative, boolean autoActivate) {
        calls.add("willShowCreative " + creative.id + " " + autoActivate);
    }

    @Implementation
    protected static void nativeDidDismissCreative(Creative creative, boolean autoActivate) {
        calls.add("didDismissCreative " + creative.id + " " + autoActivate);
    }
}
