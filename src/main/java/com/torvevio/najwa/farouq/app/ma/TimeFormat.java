/*
 * Integer division drops the leftover milliseconds, so 65999 still gives 1:05, and 3600000 gives
 * 60:00.
 */
package com.torvevio.najwa.farouq.app.ma;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as minutes and seconds, "m:ss" (0 gives "0:00", 65000 gives
 * "1:05"). Minutes are not split into hours.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
