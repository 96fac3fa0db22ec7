/*
 * Converts between duration text and milliseconds. parse walks the input with PART matches that
 * must follow one another with no gaps, adding each number times its unit. It returns -1 for null
 * or blank input, gaps, trailing text, or a part that is too large. format turns milliseconds back
 * into at most two of days, hours and minutes.
 */
package dev.bloom.auction.config;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Duration grammar: {@code <n><unit>} with unit in {d,h,m,s}; values may
 * combine ("1d12h").
 */
public final class Durations {

    private static final Pattern PART = Pattern.compile("(\\d+)([dhms])");

    private Durations() {
    }

    /** Returns milliseconds, or -1 when the text is not a valid duration. */
    public static long parse(String raw) {
        if (raw == null) {
            return -1L;
        }
        String input = raw.trim().toLowerCase(Locale.ROOT);
        if (input.isEmpty()) {
            return -1L;
        }
        Matcher m = PART.matcher(input);
        long total = 0L;
        int end = 0;
        while (m.find()) {
            // Each match must start where the previous one ended; "1d 2h" fails because "2h"
            // starts at index 3 while end is 2.
            if (m.start() != end) {
                return -1L;
            }
            long n;
            try {
                // This only fails when the digits are too many for a long.
                n = Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                return -1L;
            }
            long unit = switch (m.group(2)) {
                case "d" -> 86_400_000L;
                case "h" -> 3_600_000L;
                case "m" -> 60_000L;
                default -> 1_000L;
            };
            // Each part is capped at half of what fits in a long once it is multiplied by its
            // unit.
            if (n > Long.MAX_VALUE / unit / 2) {
                return -1L;
            }
            total += n * unit;
            end = m.end();
        }
        // This also rejects trailing text; "90m" gives 5,400,000 and "1d12h" gives 86,400,000 +
        // 43,200,000 = 129,600,000.
        return end == input.length() && end > 0 ? total : -1L;
    }

    /** Compact human form for menus, e.g. "4d 7h", "3h", "12m". */
    public static String format(long millis) {
        if (millis <= 0) {
            return "ending now";
        }
        long minutes = millis / 60_000L;
        if (minutes < 1) {
            return "under a minute";
        }
        // For 4d 7h 30m, minutes is 6210, days is 4, hours is (6210 % 1440) / 60 = 7 and mins is
        // 30, and the result is "4d 7h" because minutes are dropped once days are shown.
        long days = minutes / (24 * 60);
        long hours = (minutes % (24 * 60)) / 60;
        long mins = minutes % 60;
        if (days > 0) {
            return hours > 0 ? days + "d " + hours + "h" : days + "d";
        }
        if (hours > 0) {
            return mins > 0 ? hours + "h " + mins + "m" : hours + "h";
        }
        return mins + "m";
    }
}
