/*
 * Bundles the market's configured limits, fees, timeouts and item filters into one immutable
 * record, and checks whether a listing price meets its bounds and money granularity.
 */
package dev.bloom.auction.service;

import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.money.FeeMath;
import dev.bloom.auction.money.MoneyContext;

import java.util.function.Predicate;

/** Operating limits of the market. */
public record MarketRules(MoneyContext money, long minPriceMinor, long maxPriceMinor,
        long durationMillis, int defaultLimit, FeeMath.FeeRules fees,
        boolean blockCreative, long quoteTimeoutMillis, boolean saveDataAfterTransfer,
        int payoutMaxAttempts, long payoutRetryDelayMs,
        Predicate<ItemPayload> itemAllowed, Predicate<ItemPayload> itemProhibited) {

    /**
     * Rules where every item that is not allowed counts as prohibited.
     */
    public MarketRules(MoneyContext money, long minPriceMinor, long maxPriceMinor,
            long durationMillis, int defaultLimit, FeeMath.FeeRules fees,
            boolean blockCreative, long quoteTimeoutMillis, boolean saveDataAfterTransfer,
            int payoutMaxAttempts, long payoutRetryDelayMs, Predicate<ItemPayload> itemAllowed) {
        // Derives itemProhibited as the negation of itemAllowed, so any item either passes the
        // filter or counts as prohibited.
        this(money, minPriceMinor, maxPriceMinor, durationMillis, defaultLimit, fees,
                blockCreative, quoteTimeoutMillis, saveDataAfterTransfer, payoutMaxAttempts,
                payoutRetryDelayMs, itemAllowed, itemAllowed.negate());
    }

    /**
     * Both bounds are inclusive, and the price must also be an exact multiple of the money
     * granularity.
     */
    public boolean priceAllowed(long priceMinor) {
        // With min 100, max 10000 and granularity 100, a price of 250 fails because 250 % 100 is
        // 50; a granularity of zero makes this modulo throw ArithmeticException.
        return priceMinor >= minPriceMinor && priceMinor <= maxPriceMinor
                && priceMinor % money.granularity() == 0L;
    }
}
