package dev.bloom.auction.domain;

import java.util.UUID;

/** A buy right bound to one listing, seller, price and item hash. */
public record BuyQuote(UUID buyerId, String buyerName, long listingId,
                       UUID sellerId, long priceMinor, String itemHash, ItemPayload item) {
}
