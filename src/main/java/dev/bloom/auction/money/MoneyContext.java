package dev.bloom.auction.money;

import java.math.BigDecimal;

/**
 * Converts between configured minor units and values accepted by a Vault provider.
 *
 * <p>The provider may keep fewer decimal digits than the configured scale; {@link #granularity()}
 * gives the smallest minor-unit step the provider can represent.
 */
public record MoneyContext(int scale, int providerDigits) {
    /**
     * This is 10^15 minor units, which fits within a long.
     */
    public static final long HARD_CAP_MINOR = 1_000_000_000_000_000L;

    public MoneyContext {
        if (scale < 0 || scale > 4) {
            throw new IllegalArgumentException("scale must be between 0 and 4");
        }
    }

    /** A negative providerDigits means the provider imposes no limit beyond the scale. */
    public int effectiveDigits() {
        return providerDigits < 0 ? scale : Math.min(scale, providerDigits);
    }

    public long granularity() {
        // With scale 2 and providerDigits 0, the granularity is 100, so only whole major units are
        // allowed.
        return pow10(scale - effectiveDigits());
    }

    public BigDecimal toDecimal(long minor) {
        return BigDecimal.valueOf(minor, scale);
    }

    public double toVault(long minor) {
        if (minor < 0 || minor > HARD_CAP_MINOR) {
            throw new IllegalArgumentException("amount out of range: " + minor);
        }
        BigDecimal exact = toDecimal(minor);
        double value = exact.doubleValue();
        // Reject any amount whose double form differs from the exact decimal, so the provider is
        // never sent a different value.
        if (new BigDecimal(Double.toString(value)).compareTo(exact) != 0) {
            throw new IllegalArgumentException("amount cannot be represented exactly for Vault: " + exact.toPlainString());
        }
        return value;
    }

    /**
     * Exponents are 0 to 4 here because scale is at most 4 and effectiveDigits lies between 0 and
     * scale.
     */
    static long pow10(int exponent) {
        long result = 1;
        for (int i = 0; i < exponent; i++) result *= 10;
        return result;
    }
}
