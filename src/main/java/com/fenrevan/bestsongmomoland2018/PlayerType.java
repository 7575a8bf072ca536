package com.fenrevan.bestsongmomoland2018;

/** How the player gets a remote track: streamed, or downloaded into the cache first. */
public enum PlayerType {
    STREAM, CACHE
}
