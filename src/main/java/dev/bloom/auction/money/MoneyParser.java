/*
 * Turns typed amounts into minor units through BigDecimal, returning either a positive minor value
 * or one Error code instead of throwing. Input is trimmed and lowercased, matched against one
 * fixed format, scaled by an optional shorthand suffix and by the context's scale, then checked
 * against the hard cap, leftover fractional minor units and the provider granularity.
 */
package dev.bloom.auction.money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses player-typed amounts into exact configured minor units. No floating point is used. */
public final class MoneyParser {
    public enum Error { EMPTY, MALFORMED, NOT_POSITIVE, TOO_PRECISE, TOO_LARGE }

    public record Result(long minor, Error error) {
        public boolean ok() { return error == null; }
    }

    /**
     * Optional leading $, up to 24 integer digits, up to 8 fraction digits and one optional k, m,
     * b or t suffix; lowercasing first lets K and M match too.
     */
    private static final Pattern FORMAT = Pattern.compile("^\\$?([0-9]{1,24})(?:\\.([0-9]{1,8}))?([kmbt])?$");

    private MoneyParser() {}

    public static Result parse(String raw, MoneyContext ctx, boolean allowShorthand) {
        if (raw == null || raw.isBlank()) return new Result(0, Error.EMPTY);
        // Only plain digits with an optional '.' fraction are accepted; grouping separators are
        // rejected rather than reinterpreted.
        String input = raw.trim().toLowerCase(Locale.ROOT);
        Matcher m = FORMAT.matcher(input);
        if (!m.matches()) return new Result(0, Error.MALFORMED);
        String suffix = m.group(3);
        if (suffix != null && !allowShorthand) return new Result(0, Error.MALFORMED);

        BigDecimal value = new BigDecimal(m.group(2) == null ? m.group(1) : m.group(1) + "." + m.group(2));
        if (suffix != null) {
            int shift = switch (suffix) {
                case "k" -> 3;
                case "m" -> 6;
                case "b" -> 9;
                // The pattern admits only k, m, b or t, so the default case is t.
                default -> 12;
            };
            // "1.5k" becomes 1500 before the scale is applied.
            value = value.movePointRight(shift);
        }
        if (value.signum() <= 0) return new Result(0, Error.NOT_POSITIVE);

        BigDecimal minorDecimal = value.movePointRight(ctx.scale());
        // Checking the cap before longValueExact keeps inputs of up to 24 digits from overflowing
        // a long.
        if (minorDecimal.compareTo(BigDecimal.valueOf(MoneyContext.HARD_CAP_MINOR)) > 0) {
            return new Result(0, Error.TOO_LARGE);
        }
        BigDecimal integral = minorDecimal.setScale(0, RoundingMode.DOWN);
        // At scale 2, "0.005" gives 0.5 minor units, which has a fractional part and is rejected.
        if (integral.compareTo(minorDecimal) != 0) return new Result(0, Error.TOO_PRECISE);
        long minor = integral.longValueExact();
        if (minor <= 0) return new Result(0, Error.NOT_POSITIVE);
        // When the provider keeps fewer digits, say granularity 10, 125 minor units is rejected.
        if (minor % ctx.granularity() != 0) return new Result(0, Error.TOO_PRECISE);
        return new Result(minor, null);
    }
}
