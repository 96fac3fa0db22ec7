package dev.bloom.auction.domain;

import java.util.UUID;

/** An item held for its owner until claimed; the reason says how it got there. */
public record CollectionEntry(long id, UUID ownerId, String ownerName,
                              ItemPayload item, States.CollectionReason reason,
                              Long sourceListingId, String sourcePurchaseId,
                              States.CollectionState state, long createdAt) {
}
