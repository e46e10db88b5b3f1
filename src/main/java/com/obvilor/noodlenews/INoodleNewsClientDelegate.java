/*
 * Receives the client's calls around a creative: willShowCreative before it appears and
 * didDismissCreative when the user leaves it, each with the autoActivate flag.
 */
package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * Told when the client shows a creative and when the user leaves it.
 */
public interface INoodleNewsClientDelegate {

    void willShowCreative(Creative creative, boolean autoActivate);

    void didDismissCreative(Creative creative, boolean autoActivate);
}
