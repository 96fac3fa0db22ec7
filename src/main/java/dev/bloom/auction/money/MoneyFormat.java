/*
 * Turns minor-unit amounts into display strings: exact prints every configured decimal with digit
 * grouping, compact shortens amounts of 1000 or more to one truncated decimal with a K, M, B or T
 * suffix, and both insert the result into the configured pattern at {amount}.
 */
package dev.bloom.auction.money;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Presentation formatter. It never changes ledger arithmetic. */
public final class MoneyFormat {
    private static final String[] SUFFIXES = {"K", "M", "B", "T"};

    private final int scale;
    private final String pattern;
    private final char groupSeparator;
    private final char decimalSeparator;
    private final boolean trimZeroDecimals;

    public MoneyFormat(int scale, String pattern, char groupSeparator,
                       char decimalSeparator, boolean trimZeroDecimals) {
        this.scale = scale;
        this.pattern = pattern;
        this.groupSeparator = groupSeparator;
        this.decimalSeparator = decimalSeparator;
        this.trimZeroDecimals = trimZeroDecimals;
    }

    public String exact(long minor) {
        BigDecimal value = BigDecimal.valueOf(minor, scale);
        return apply(group(value));
    }

    public String compact(long minor) {
        BigDecimal value = BigDecimal.valueOf(minor, scale);
        // Below 1000 whole units there is nothing to shorten, so the grouped exact form is used.
        if (value.compareTo(BigDecimal.valueOf(1000)) < 0) return exact(minor);

        int tier = -1;
        BigDecimal scaled = value;
        // Divides by 1000 per tier, stopping at T, so 1,234,567 units becomes 1.234567 at tier 1
        // and prints 1.2M; amounts beyond the T tier keep more leading digits, as in 5000T.
        while (tier < SUFFIXES.length - 1 && scaled.compareTo(BigDecimal.valueOf(1000)) >= 0) {
            scaled = scaled.movePointLeft(3);
            tier++;
        }
        BigDecimal rounded = scaled.setScale(1, RoundingMode.DOWN).stripTrailingZeros();
        // stripTrailingZeros turns 100.0 into 1E+2, a negative scale; setScale(0) restores plain
        // "100" so the output reads 100K rather than an exponent.
        String number = rounded.scale() <= 0 ? rounded.setScale(0).toPlainString() : rounded.toPlainString();
        return apply(number.replace('.', decimalSeparator) + SUFFIXES[tier]);
    }

    private String group(BigDecimal value) {
        // value already carries exactly scale digits, so UNNECESSARY never has to round.
        String plain = value.setScale(scale, RoundingMode.UNNECESSARY).toPlainString();
        String integer = plain;
        String fraction = "";
        int dot = plain.indexOf('.');
        if (dot >= 0) {
            integer = plain.substring(0, dot);
            fraction = plain.substring(dot + 1);
        }

        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < integer.length(); i++) {
            // A separator goes before each digit whose remaining count is a multiple of three:
            // "12345" becomes "12,345".
            if (i > 0 && (integer.length() - i) % 3 == 0) grouped.append(groupSeparator);
            grouped.append(integer.charAt(i));
        }
        // With trimZeroDecimals, a fraction of only zeros is dropped, so 1500.00 prints as 1,500.
        if (!fraction.isEmpty() && (!trimZeroDecimals || !fraction.chars().allMatch(c -> c == '0'))) {
            grouped.append(decimalSeparator).append(fraction);
        }
        return grouped.toString();
    }

    private String apply(String amount) {
        return pattern.replace("{amount}", amount);
    }
}
