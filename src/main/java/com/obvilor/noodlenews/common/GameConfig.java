/*
 * Holds two plain values the server sends for the game: seconds between views and the
 * child-directed flag.
 */
package com.obvilor.noodlenews.common;

/**
 * The game's details as the server gives them.
 */
public class GameConfig {

    public int secondsBetweenViews;
    public boolean childDirected;
}
