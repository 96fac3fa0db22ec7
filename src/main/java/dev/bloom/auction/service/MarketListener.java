package dev.bloom.auction.service;

import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.domain.Purchase;

/** How a market call site tells the outside world that something happened. */
public interface MarketListener {

    /** A listing became available to buy. */
    void listingAvailable(Listing listing);

    /** A listing is no longer available. */
    void listingUnavailable(long listingId);

    /** A listing expired. */
    void listingExpired(Listing listing);

    /** A listing was returned because it is prohibited. */
    default void listingReturnedProhibited(Listing listing) {
    }

    /** A sale completed; {@code purchase} describes it. */
    void saleCompleted(Purchase purchase);

    /** A recovery case was opened. */
    void recoveryCaseOpened(long caseId, String summary);

    /** The webhook body for a purchase, or {@code null}. */
    String webhookPayload(Purchase purchase);

    /**
     * This listener ignores every event. It inherits the empty default for
     * listingReturnedProhibited and never supplies a webhook body.
     */
    MarketListener NONE = new MarketListener() {
        @Override
        public void listingAvailable(Listing listing) {
        }

        @Override
        public void listingUnavailable(long listingId) {
        }

        @Override
        public void listingExpired(Listing listing) {
        }

        @Override
        public void saleCompleted(Purchase purchase) {
        }

        @Override
        public void recoveryCaseOpened(long caseId, String summary) {
        }

        @Override
        public String webhookPayload(Purchase purchase) {
            // A null body means no webhook is sent for this purchase.
            return null;
        }
    };
}
