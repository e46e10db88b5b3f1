/*
 * Holds the player's identifiers, last view time, installed games, advertising info and push
 * token; Database stores and restores part of these.
 */
package com.obvilor.noodlenews.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The player as the server knows them, kept in Database between sessions.
 */
public class User {

    public long lastViewSecondsSinceEpoch;
    public String uuid;
    public String supportIdentifier;
    /**
     * The installed games among the server's game list.
     */
    public Set<String> games = new LinkedHashSet<>();
    public Database.AdInfoData advertisingInfo;
    public String gcmToken;

    public void updateViewTime() {
        // Whole seconds, rounded down: 5999 ms gives 5.
        lastViewSecondsSinceEpoch = System.currentTimeMillis() / 1000;
    }
}
