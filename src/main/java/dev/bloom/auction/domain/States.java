/*
 * Groups the enums naming the states of listings, purchases, collection entries and recovery
 * cases, collection reasons, case types and the purchase channel.
 */
package dev.bloom.auction.domain;

/** The explicit state vocabularies. */
public final class States {
    /**
     * The private constructor means the class is never instantiated; it only holds the nested
     * enums.
     */
    private States() {
    }

    public enum ListingState {
        ESCROW_PENDING, ACTIVE, RESERVED, SOLD,
        CANCELLED, EXPIRED, REMOVED, CONFISCATED, QUARANTINED,
        VOID, RETURNED
    }

    public enum PurchaseState {
        RESERVED, CHARGING, PAYOUT_READY, PAYOUT_ATTEMPTING, COMPLETED,
        ABORTED, RECOVERY_REQUIRED
    }

    public enum CollectionState {
        AVAILABLE, CLAIMING, CLAIMED, QUARANTINED
    }

    public enum CollectionReason {
        CANCELLED, EXPIRED, ADMIN_REMOVED, PURCHASE_OVERFLOW, CLAIM_OVERFLOW, RECOVERY, PROHIBITED
    }

    public enum Channel {
        STANDARD, QUICK_BUY
    }

    public enum CaseType {
        LISTING_ESCROW, LISTING_FEE, PURCHASE_CHARGE, PURCHASE_PAYOUT, COLLECTION_CLAIM, ITEM_UNREADABLE
    }

    /**
     * OPEN, RESOLVING and RESOLVED are the only statuses a recovery case can hold.
     */
    public enum CaseStatus {OPEN, RESOLVING, RESOLVED}
}
