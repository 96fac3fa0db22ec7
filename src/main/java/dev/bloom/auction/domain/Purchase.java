package dev.bloom.auction.domain;

import java.util.UUID;

/** A purchase attempt with its amounts and settlement state. */
public record Purchase(String id, long listingId, States.Channel channel,
                       UUID buyerId, String buyerName, UUID sellerId, String sellerName,
                       ItemPayload item, long priceMinor, long taxMinor, long proceedsMinor,
                       States.PurchaseState state, long createdAt, long updatedAt,
                       Long completedAt, int payoutAttempts, String lastError) {
}
