package dev.bloom.auction.domain;

import java.util.UUID;

/** A sell quote binding seller, slot, item, price, fee and expected tax. */
public record SellQuote(UUID quoteId, UUID sellerId, String sellerName, int slot,
                        ItemPayload item, long priceMinor, long feeMinor,
                        int taxBasisPoints, long expectedTaxMinor, long durationMillis,
                        long createdAt) {
    /**
     * Proceeds before any listing fee: price 10000 with expected tax 500 gives 9500.
     */
    public long expectedProceedsMinor() {
        return priceMinor - expectedTaxMinor;
    }
}
