package com.quaviro.videocomponent.utils;

import java.util.Locale;

/**
 * Formats a play time given in seconds as mm:ss, or hh:mm:ss from one hour on.
 */
public class TimeFormatUtils {
    public String timeFromSecond(int seconds) {
        if (seconds < 0)
            seconds = 0;
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0)
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
