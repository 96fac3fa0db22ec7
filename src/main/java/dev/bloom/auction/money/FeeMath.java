/*
 * Computes listing fees and sales tax in whole minor units, using basis points where 10,000 means
 * 100%, and rounds results down to a caller-given granularity step.
 */
package dev.bloom.auction.money;

import java.math.BigInteger;

/** Exact minor-unit fee, tax, and rounding calculations. */
public final class FeeMath {
    public static final int BASIS_POINTS = 10_000;

    private FeeMath() {}

    public static long percentOf(long priceMinor, int basisPoints) {
        if (priceMinor < 0 || basisPoints < 0 || basisPoints > BASIS_POINTS) {
            throw new IllegalArgumentException("invalid percentage input");
        }
        // BigInteger keeps price times basis points from overflowing, and division truncates: 1234
        // at 250 bp is 308500 / 10000 = 30. The result never exceeds the price, so longValueExact
        // succeeds.
        return BigInteger.valueOf(priceMinor)
                .multiply(BigInteger.valueOf(basisPoints))
                .divide(BigInteger.valueOf(BASIS_POINTS))
                .longValueExact();
    }

    public static long roundDown(long minor, long granularity) {
        return minor - minor % granularity;
    }

    public static long listingFee(long priceMinor, FeeRules rules, long granularity) {
        if (!rules.feeEnabled()) return 0;
        // Flat fee plus percentage, capped only when a positive maximum is set, then rounded down:
        // flat 5 plus 30 at granularity 10 gives 30.
        long fee = Math.addExact(rules.feeFlatMinor(), percentOf(priceMinor, rules.feeBasisPoints()));
        if (rules.feeMaxMinor() > 0) fee = Math.min(fee, rules.feeMaxMinor());
        return roundDown(fee, granularity);
    }

    public static long salesTax(long priceMinor, int taxBasisPoints, long granularity) {
        if (taxBasisPoints <= 0) return 0;
        // Tax never exceeds the price itself.
        return Math.min(priceMinor, roundDown(percentOf(priceMinor, taxBasisPoints), granularity));
    }

    public record FeeRules(
            boolean feeEnabled,
            long feeFlatMinor,
            int feeBasisPoints,
            long feeMaxMinor,
            int taxBasisPoints) {
        public static final FeeRules NONE = new FeeRules(false, 0, 0, 0, 0);
    }
}
