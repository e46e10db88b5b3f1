/*
 * Holds a support answer's id, message text and identifier list in final fields; the list is
 * stored as given.
 */
package com.obvilor.noodlenews.support;

import java.util.List;

/**
 * An answer from the game's support team, with the identifiers it refers to.
 */
public class SupportResponse {

    public final int id;
    public final String message;
    public final List<String> identifiers;

    public SupportResponse(int id, String message, List<String> identifiers) {
        this.id = id;
        this.message = message;
        this.identifiers = identifiers;
    }
}
