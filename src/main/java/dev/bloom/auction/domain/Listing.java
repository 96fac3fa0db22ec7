package dev.bloom.auction.domain;

import java.util.UUID;

/** A listing row with its item, pricing and lifetime. */
public record Listing(long id, String quoteId, UUID sellerId, String sellerName,
                      States.ListingState state, ItemPayload item,
                      long priceMinor, long feeMinor, int taxBasisPoints,
                      long createdAt, long expiresAt) {
}
