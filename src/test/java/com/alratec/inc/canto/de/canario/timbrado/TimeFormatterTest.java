/*
 * Checks that TimeFormatter.format turns milliseconds into minutes and two-digit seconds.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms shows as 1:05: seconds truncate, not round.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
