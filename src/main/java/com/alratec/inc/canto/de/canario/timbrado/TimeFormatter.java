/*
 * Truncates to whole seconds and never carries minutes into hours: 59999 ms gives "0:59" and
 * 3600000 ms gives "60:00".
 */
package com.alratec.inc.canto.de.canario.timbrado;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as minutes and seconds, e.g. 65000 as "1:05".
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
