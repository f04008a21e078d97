package com.TelneTia;

/**
 * A live stream's statistics as its server's 7.html page gives them.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String name = "";

    /**
     * The marker for a stream whose statistics could not be had; compared by identity.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the page's comma-separated line: current listeners, stream status, peak listeners,
     * max listeners, unique listeners, bitrate, song title (which may itself hold commas).
     */
    static TrackInfo parse(String body) {
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) throw new IllegalArgumentException("Not a 7.html line: " + body);
        TrackInfo info = new TrackInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.name = fields[6].trim();
        return info;
    }

    String getName() {
        return name;
    }
}
