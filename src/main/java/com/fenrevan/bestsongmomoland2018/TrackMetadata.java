/*
 * Holds one track's artist, album and year tags as plain strings.
 */
package com.fenrevan.bestsongmomoland2018;

/** A track's tags. */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
