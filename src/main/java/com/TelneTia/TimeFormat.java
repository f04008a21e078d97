package com.TelneTia;

import java.util.Locale;

public class TimeFormat {

    /**
     * Milliseconds as minutes and seconds, e.g. 65000 gives "1:05".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
