/*
 * Durations.parse turns compact d/h/m/s text into milliseconds or -1, and Durations.format renders
 * milliseconds in up to two units.
 */
package dev.bloom.auction.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DurationsTest {

    @Test
    void parsesCombinedUnits() {
        // 1d12h is 86,400,000 plus 43,200,000. Upper-case units and surrounding spaces are
        // accepted.
        assertEquals(129_600_000L, Durations.parse("1d12h"));
        assertEquals(1_800_000L, Durations.parse("30m"));
        assertEquals(45_000L, Durations.parse("45s"));
        assertEquals(7_200_000L, Durations.parse(" 2H "));
        assertEquals(3_723_000L, Durations.parse("1h2m3s"));
    }

    @Test
    void rejectsOtherForms() {
        // Inner spaces, bare numbers, fractions, signs, unknown units and very large day counts
        // all give -1.
        for (String raw : new String[] {null, "", " ", "10", "h", "1d 12h", "x1d", "1dx", "1.5h", "-1h", "1w",
                "99999999999999999999d", "53375995584d"}) {
            assertEquals(-1L, Durations.parse(raw), raw);
        }
    }

    @Test
    void formatsTwoLargestUnits() {
        assertEquals("ending now", Durations.format(0));
        assertEquals("under a minute", Durations.format(59_000));
        // 90,061,000 ms is 1d 1h 1m 1s; only the two largest units are kept, and a zero second
        // unit is dropped, as in "2d".
        assertEquals("1d 1h", Durations.format(90_061_000));
        assertEquals("2d", Durations.format(172_800_000));
        assertEquals("3h 5m", Durations.format(11_100_000));
        assertEquals("12m", Durations.format(720_000));
    }
}
