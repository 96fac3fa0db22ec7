package dev.bloom.auction.service;

/**
 * The result of one operation, described by a code; messages never appear in the outcome.
 */
public record Outcome(Code code, long amountMinor, String transactionId, int count) {

    /**
     * Codes in neither success nor needsStaff are plain refusals in which nothing changed hands.
     */
    public enum Code {
        LISTED, PURCHASED, PURCHASED_PARTLY_TO_COLLECTION, CANCELLED, CLAIMED, CLAIMED_PARTLY,
        BUSY, MARKET_CLOSED, ECONOMY_UNAVAILABLE, OFFLINE, NO_PERMISSION, BLOCKED,
        CREATIVE_BLOCKED, QUOTE_EXPIRED, PRICE_INVALID, ITEM_PROHIBITED, LISTING_PROHIBITED,
        ITEM_CHANGED, LIMIT_REACHED, FEE_UNAFFORDABLE,
        ALREADY_LISTED, NOT_AVAILABLE, OWN_LISTING, QUOTE_CHANGED,
        INSUFFICIENT_FUNDS, PAYMENT_REFUSED, INVENTORY_FULL, NOT_OWNER,
        ITEM_UNREADABLE, ERROR,
        FEE_UNCERTAIN, PAYMENT_UNCERTAIN, DELIVERY_UNCERTAIN,
        ESCROW_UNCERTAIN, SAVE_FAILED_AFTER_TRANSFER;

        /** Whether the operation took effect. */
        public boolean success() {
            // The partial codes count as success because the operation took effect even though not
            // everything reached the player.
            return this == LISTED || this == PURCHASED || this == PURCHASED_PARTLY_TO_COLLECTION
                    || this == CANCELLED || this == CLAIMED || this == CLAIMED_PARTLY;
        }

        /** Whether a staff member has to resolve the outcome. */
        public boolean needsStaff() {
            // None of these codes is a success, so a caller must not report them as a completed
            // operation.
            return this == FEE_UNCERTAIN || this == PAYMENT_UNCERTAIN
                    || this == DELIVERY_UNCERTAIN || this == ESCROW_UNCERTAIN
                    || this == SAVE_FAILED_AFTER_TRANSFER;
        }
    }

    public static Outcome of(Code code) {
        // This outcome carries no amount, no transaction id and a count of 0.
        return new Outcome(code, 0L, null, 0);
    }

    public static Outcome of(Code code, long amountMinor) {
        return new Outcome(code, amountMinor, null, 0);
    }

    public static Outcome of(Code code, long amountMinor, String transactionId) {
        return new Outcome(code, amountMinor, transactionId, 0);
    }

    /** A listing limit was reached: the limit and the live count behind it. */
    public static Outcome limitReached(int count, int limit) {
        // The limit is stored in amountMinor, so for LIMIT_REACHED that field is a listing count
        // and not money. For example, limitReached(5, 5) gives amountMinor 5 and count 5.
        return new Outcome(Code.LIMIT_REACHED, limit, null, count);
    }
}
