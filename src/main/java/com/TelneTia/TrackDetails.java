package com.TelneTia;

/**
 * What a track's own metadata says of it.
 */
public class TrackDetails {
    String artist = "";
    String album = "";
    String genre = "";
}
