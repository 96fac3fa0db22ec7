/*
 * Resolves reconciliation cases by checking an admin-chosen action against the case's type and
 * status, then applying the matching database changes. Most actions run resolve, validate, apply
 * and store.resolveCase inside one transaction on the database runner, then finish the returned
 * future on the main thread. Purchase actions that move a sale to PAYOUT_READY then call
 * market.startPayout. REFUND_FEE takes a separate path: it moves the case from OPEN to RESOLVING,
 * deposits through the economy gateway, and then records SUCCESS, REFUSED or AMBIGUOUS in a second
 * database step. MARK_REFUND_ARRIVED and MARK_REFUND_MISSING apply only to cases left RESOLVING by
 * that path.
 */
package dev.bloom.auction.service;

import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.domain.Purchase;
import dev.bloom.auction.domain.RecoveryCase;
import dev.bloom.auction.domain.States.CaseStatus;
import dev.bloom.auction.domain.States.CaseType;
import dev.bloom.auction.domain.States.CollectionReason;
import dev.bloom.auction.domain.States.CollectionState;
import dev.bloom.auction.domain.States.ListingState;
import dev.bloom.auction.domain.States.PurchaseState;
import dev.bloom.auction.economy.EconomyGateway;
import dev.bloom.auction.economy.EconomyResult;
import dev.bloom.auction.storage.MarketStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Resolves reconciliation cases. */
public final class RecoveryService {

    /**
     * Kind separates actions that only record a verdict (MARK) from those that move items or queue
     * money (TRANSFER); resolve and apply never branch on it.
     */
    public enum Kind { MARK, TRANSFER }

    /**
     * Each constant carries the id admins type, its Kind, the case types it accepts and the help
     * text shown to them. The status a case must be in is not stored here; requiredStatus derives
     * it.
     */
    public enum Action {
        // ── LISTING_ESCROW ──
        MARK_ITEM_WITH_SELLER("mark-item-with-seller", Kind.MARK,
                EnumSet.of(CaseType.LISTING_ESCROW),
                "You verified the item is still in the seller's inventory. The listing is voided; nothing moves."),
        /**
         * The only action accepted by two case types; for both, apply moves the listing from
         * QUARANTINED to RETURNED and stores the item for the seller.
         */
        RETURN_TO_COLLECTION("return-to-collection", Kind.TRANSFER,
                EnumSet.of(CaseType.LISTING_ESCROW, CaseType.ITEM_UNREADABLE),
                "You verified the item is NOT with the seller. The stored item is placed in the seller's Collection."),

        // ── LISTING_FEE ──
        MARK_FEE_NOT_CHARGED("mark-fee-not-charged", Kind.MARK,
                EnumSet.of(CaseType.LISTING_FEE),
                "You verified the listing fee was not charged. Closes the case; nothing moves."),
        MARK_FEE_CHARGED("mark-fee-charged", Kind.MARK,
                EnumSet.of(CaseType.LISTING_FEE),
                "You verified the fee was charged and decided to keep it. Closes the case; nothing moves."),
        REFUND_FEE("refund-fee", Kind.TRANSFER,
                EnumSet.of(CaseType.LISTING_FEE),
                "You verified the fee was charged. Deposits the fee back to the seller."),
        MARK_REFUND_ARRIVED("mark-refund-arrived", Kind.MARK,
                EnumSet.of(CaseType.LISTING_FEE),
                "Only for an interrupted refund. You verified the refund DID reach the seller. Closes the case; nothing moves."),
        MARK_REFUND_MISSING("mark-refund-missing", Kind.MARK,
                EnumSet.of(CaseType.LISTING_FEE),
                "Only for an interrupted refund. You verified the refund did NOT reach the seller. Reopens the case so you can choose again; nothing moves."),

        // ── PURCHASE_CHARGE ──
        MARK_NOT_CHARGED("mark-not-charged", Kind.TRANSFER,
                EnumSet.of(CaseType.PURCHASE_CHARGE),
                "You verified the buyer was NOT charged and did NOT get the item. The purchase is cancelled and the item goes to the seller's Collection (it is not relisted automatically)."),
        MARK_CHARGED_DELIVERED("mark-charged-delivered", Kind.MARK,
                EnumSet.of(CaseType.PURCHASE_CHARGE),
                "You verified the buyer WAS charged and HAS the item. The sale continues and the seller is paid normally."),
        MARK_CHARGED_NOT_DELIVERED("mark-charged-not-delivered", Kind.TRANSFER,
                EnumSet.of(CaseType.PURCHASE_CHARGE),
                "You verified the buyer WAS charged but does NOT have the item. The item goes to the buyer's Collection and the seller is paid normally."),

        // ── purchase payout ──
        MARK_PAID("mark-paid", Kind.MARK,
                EnumSet.of(CaseType.PURCHASE_PAYOUT),
                "You verified the seller WAS paid. The sale is marked completed; nothing moves."),
        RETRY_PAYOUT("retry-payout", Kind.TRANSFER,
                EnumSet.of(CaseType.PURCHASE_PAYOUT),
                "You verified the seller was NOT paid. Bloom attempts the payout again."),

        // ── stored collection item ──
        MARK_CLAIMED("mark-claimed", Kind.MARK,
                EnumSet.of(CaseType.COLLECTION_CLAIM),
                "You verified the player HAS the item. The entry is marked claimed; nothing moves."),
        MARK_NOT_CLAIMED("mark-not-claimed", Kind.MARK,
                EnumSet.of(CaseType.COLLECTION_CLAIM),
                "You verified the player does NOT have the item. The entry becomes claimable again."),

        // ── unreadable items ──
        ACKNOWLEDGE("acknowledge", Kind.MARK,
                EnumSet.of(CaseType.ITEM_UNREADABLE),
                "Closes the case and keeps the listing quarantined with its bytes untouched.");

        public final String id;
        public final Kind kind;
        public final Set<CaseType> types;
        public final String description;

        Action(String id, Kind kind, Set<CaseType> types, String description) {
            this.id = id;
            this.kind = kind;
            this.types = types;
            this.description = description;
        }

        /**
         * Lowercases with Locale.ROOT so matching does not depend on the server's default locale;
         * "Retry-Payout" finds RETRY_PAYOUT, an unknown id gives an empty Optional, and a null raw
         * throws NullPointerException.
         */
        public static Optional<Action> byId(String raw) {
            String wanted = raw.toLowerCase(Locale.ROOT);
            return Arrays.stream(values()).filter(a -> a.id.equals(wanted)).findFirst();
        }
    }

    /** The actions that apply to a type in a status. */
    public static List<Action> actionsFor(CaseType type, CaseStatus status) {
        // Filters in declaration order. For example, LISTING_FEE with OPEN gives
        // MARK_FEE_NOT_CHARGED, MARK_FEE_CHARGED and REFUND_FEE, while LISTING_FEE with RESOLVING
        // gives only MARK_REFUND_ARRIVED and MARK_REFUND_MISSING.
        return Arrays.stream(Action.values())
                .filter(a -> a.types.contains(type) && requiredStatus(a) == status)
                .toList();
    }

    /**
     * Carries the admin-facing message; resolve delivers it by completing the future exceptionally
     * instead of throwing to the caller.
     */
    public static final class ResolutionException extends RuntimeException {
        public ResolutionException(String message) {
            super(message);
        }
    }

    private final MarketService market;
    private final MarketStore store;
    private final EconomyGateway economy;
    private final Logger logger;

    public RecoveryService(MarketService market, EconomyGateway economy, Logger logger) {
        this.market = market;
        // The store is taken from the market service, so both work on the same store.
        this.store = market.store();
        this.economy = economy;
        this.logger = logger;
    }

    /**
     * Resolve a case. Everything except an economy deposit happens in one transaction, so a
     * resolution either fully applies or not at all. The returned future completes with the
     * admin-facing outcome.
     */
    public CompletableFuture<String> resolve(long caseId, Action action, UUID actorId, String actorName,
                                             String reason) {
        CompletableFuture<String> result = new CompletableFuture<>();
        // Runs before any database work and before the REFUND_FEE branch, so every action needs a
        // reason. "  ab " trims to length 2 and is rejected.
        if (reason == null || reason.isBlank() || reason.trim().length() < 3) {
            result.completeExceptionally(new ResolutionException("A reason of at least 3 characters is required."));
            return result;
        }
        // A fee refund deposits money through the economy, which cannot join a database
        // transaction, so it follows its own claim-then-deposit path.
        if (action == Action.REFUND_FEE) {
            refundFee(caseId, actorId, actorName, reason.trim(), result);
            return result;
        }
        // Read once so every row written by this resolution shares the same timestamp.
        long now = market.now();
        market.runner().runDb(() -> store.database().transaction(c -> {
            RecoveryCase rc = store.findCase(c, caseId).orElseThrow(
                    () -> new ResolutionException("Case #" + caseId + " does not exist."));
            // The status is reread inside the same transaction, so a case that another admin
            // changed since the actions were listed is rejected here rather than resolved twice.
            validate(rc, action);

            if (action == Action.MARK_REFUND_MISSING) {
                // Reopen: RESOLVING -> OPEN so the case can be chosen again.
                store.reopenVerified(c, caseId, action.id, reason.trim(), actorId, actorName, now);
                // No resolveCase call follows, so the case keeps no outcome; actionsFor with OPEN
                // offers REFUND_FEE again.
                return new Applied(rc, "Case #" + caseId + " is open again. No money moved. Choose "
                        + "refund-fee or mark-fee-charged.");
            }

            String outcome = apply(c, rc, action, now);
            // The status it was validated in, RESOLVING for MARK_REFUND_ARRIVED and OPEN for every
            // other action here, is passed as the status the case moves from.
            store.resolveCase(c, caseId, requiredStatus(action), action.id, reason.trim(), outcome,
                    actorId, actorName, now);
            return new Applied(rc, outcome);
        })).whenComplete((applied, error) -> market.runner().runMain(() -> {
            // unwrap strips the CompletionException wrapper so the caller sees the
            // ResolutionException's own message.
            if (error != null) {
                result.completeExceptionally(unwrap(error));
                return;
            }
            // These actions queued a payout; start it now.
            if (action == Action.MARK_CHARGED_DELIVERED || action == Action.MARK_CHARGED_NOT_DELIVERED
                    || action == Action.RETRY_PAYOUT) {
                // Runs only after the transaction committed and on the main thread. It relies on
                // apply having moved the purchase to PAYOUT_READY, so a failed transaction never
                // starts a payout.
                market.startPayout(applied.rc().purchaseId());
            }
            result.complete(applied.outcome());
        }));
        return result;
    }

    /**
     * Carries the case read inside the transaction to the main-thread callback, which needs its
     * purchaseId.
     */
    private record Applied(RecoveryCase rc, String outcome) { }

    /**
     * Only the two follow-ups to an interrupted refund need RESOLVING; every other action needs
     * OPEN.
     */
    private static CaseStatus requiredStatus(Action action) {
        return (action == Action.MARK_REFUND_ARRIVED || action == Action.MARK_REFUND_MISSING)
                ? CaseStatus.RESOLVING : CaseStatus.OPEN;
    }

    /**
     * Status is checked before type, so a wrong-status case reports e.g. "Case #7 is OPEN;
     * mark-refund-arrived needs RESOLVING." even if the type also mismatches.
     */
    private static void validate(RecoveryCase rc, Action action) {
        if (rc.status() != requiredStatus(action)) {
            throw new ResolutionException("Case #" + rc.id() + " is " + rc.status()
                    + "; " + action.id + " needs " + requiredStatus(action) + ".");
        }
        if (!action.types.contains(rc.type())) {
            throw new ResolutionException("Action " + action.id + " does not apply to "
                    + rc.type() + " cases.");
        }
    }

    /**
     * Each store call names the state the row is expected to be in and the state it moves to. The
     * returned text is stored on the case and shown to the admin. MARK_REFUND_MISSING and
     * REFUND_FEE never reach this method.
     */
    private String apply(Connection c, RecoveryCase rc, Action action, long now) throws SQLException {
        switch (action) {
            case MARK_ITEM_WITH_SELLER -> {
                store.setListingState(c, rc.listingId(), ListingState.QUARANTINED, ListingState.VOID,
                        "Recovery: item verified with seller", now);
                return "Listing #" + rc.listingId() + " voided. No item moved.";
            }
            case RETURN_TO_COLLECTION -> {
                // orElseThrow without a supplier throws NoSuchElementException, which propagates
                // out of the transaction lambda and fails the resolution.
                Listing l = store.findListingTx(c, rc.listingId()).orElseThrow();
                store.setListingState(c, l.id(), ListingState.QUARANTINED, ListingState.RETURNED,
                        "Recovery: returned to Collection", now);
                // No purchase id is passed here, unlike the purchase branches, which pass p.id().
                long entry = store.insertCollection(c, l.sellerId(), l.sellerName(), l.item(),
                        CollectionReason.RECOVERY, l.id(), null, null, now);
                return "Item placed in " + l.sellerName() + "'s Collection (entry #" + entry + ").";
            }
            // These verdicts change no rows; resolveCase in resolve stores the text as the only
            // record.
            case MARK_FEE_NOT_CHARGED -> {
                return "Recorded: fee was not charged. No money moved.";
            }
            case MARK_FEE_CHARGED -> {
                return "Recorded: fee was charged and kept. No money moved.";
            }
            case MARK_REFUND_ARRIVED -> {
                return "Recorded: the interrupted fee refund reached the seller. No money moved.";
            }
            case MARK_NOT_CHARGED -> {
                // The purchase goes from RECOVERY_REQUIRED to ABORTED and the reserved listing to
                // RETURNED, and the item goes to the seller. The boolean is false here and true in
                // every branch that moves to PAYOUT_READY.
                Purchase p = store.findPurchaseTx(c, rc.purchaseId()).orElseThrow();
                store.setPurchaseState(c, p.id(), PurchaseState.RECOVERY_REQUIRED,
                        PurchaseState.ABORTED, false, now);
                store.setListingState(c, p.listingId(), ListingState.RESERVED,
                        ListingState.RETURNED, "Recovery: purchase not charged", now);
                long entry = store.insertCollection(c, p.sellerId(), p.sellerName(), p.item(),
                        CollectionReason.RECOVERY, p.listingId(), p.id(), null, now);
                return "Purchase cancelled. Item placed in " + p.sellerName()
                        + "'s Collection (entry #" + entry + ").";
            }
            case MARK_CHARGED_DELIVERED -> {
                Purchase p = store.findPurchaseTx(c, rc.purchaseId()).orElseThrow();
                // The buyer already holds the item, so no Collection entry is written; the payout
                // starts later in resolve.
                store.setPurchaseState(c, p.id(), PurchaseState.RECOVERY_REQUIRED,
                        PurchaseState.PAYOUT_READY, true, now);
                store.setListingState(c, p.listingId(), ListingState.RESERVED,
                        ListingState.SOLD, null, now);
                return "Sale recorded; seller payout queued.";
            }
            case MARK_CHARGED_NOT_DELIVERED -> {
                Purchase p = store.findPurchaseTx(c, rc.purchaseId()).orElseThrow();
                store.setPurchaseState(c, p.id(), PurchaseState.RECOVERY_REQUIRED,
                        PurchaseState.PAYOUT_READY, true, now);
                store.setListingState(c, p.listingId(), ListingState.RESERVED,
                        ListingState.SOLD, null, now);
                // Differs from MARK_CHARGED_DELIVERED only by this entry, which gives the buyer
                // the stored item.
                long entry = store.insertCollection(c, p.buyerId(), p.buyerName(), p.item(),
                        CollectionReason.RECOVERY, p.listingId(), p.id(), null, now);
                return "Item placed in " + p.buyerName() + "'s Collection (entry #" + entry
                        + "); seller payout queued.";
            }
            case MARK_PAID -> {
                // Completes straight from RECOVERY_REQUIRED without PAYOUT_READY, so resolve
                // starts no payout.
                store.completePurchaseTx(c, rc.purchaseId(), PurchaseState.RECOVERY_REQUIRED, now);
                return "Sale marked completed. No money moved.";
            }
            case RETRY_PAYOUT -> {
                // Only the purchase state changes; the listing is left as it is.
                store.setPurchaseState(c, rc.purchaseId(), PurchaseState.RECOVERY_REQUIRED,
                        PurchaseState.PAYOUT_READY, true, now);
                return "Payout queued for another attempt.";
            }
            case MARK_CLAIMED -> {
                // Both collection actions take the entry out of QUARANTINED, to CLAIMED here and
                // to AVAILABLE below.
                store.setCollectionState(c, rc.collectionId(), CollectionState.QUARANTINED,
                        CollectionState.CLAIMED, now);
                return "Entry #" + rc.collectionId() + " marked claimed. No item moved.";
            }
            case MARK_NOT_CLAIMED -> {
                store.setCollectionState(c, rc.collectionId(), CollectionState.QUARANTINED,
                        CollectionState.AVAILABLE, now);
                return "Entry #" + rc.collectionId() + " is claimable again.";
            }
            case ACKNOWLEDGE -> {
                // Nothing but the case row changes, so the listing stays QUARANTINED.
                return "Acknowledged. Listing stays quarantined; stored bytes untouched.";
            }
            default -> throw new ResolutionException("Unsupported action " + action.id);
        }
    }

    /**
     * Refund the listing fee to the seller. The case is claimed out of OPEN before the deposit,
     * so the fee is refunded at most once.
     */
    private void refundFee(long caseId, UUID actorId, String actorName, String reason,
                           CompletableFuture<String> result) {
        // Stage one on the database runner checks the case and fee and claims the case. The
        // deposit runs next, then the result is recorded.
        long now = market.now();
        market.runner().runDb(() -> {
            // Uses the store's non-transaction lookups; the atomic guard is beginResolving.
            RecoveryCase rc = store.findCase(caseId).orElseThrow(
                    () -> new ResolutionException("Case #" + caseId + " does not exist."));
            validate(rc, Action.REFUND_FEE);
            Listing l = store.findListing(rc.listingId()).orElseThrow(
                    () -> new ResolutionException("Listing for case not found."));
            // Fee is in minor units. Zero or a negative fee is rejected before the claim, so the
            // case stays OPEN.
            if (l.feeMinor() <= 0) {
                throw new ResolutionException("This listing had no fee to refund.");
            }
            // Claim the case first, so two admins cannot double-refund.
            if (!store.beginResolving(caseId, Action.REFUND_FEE.id, actorId, actorName, reason, now)) {
                throw new ResolutionException("Case #" + caseId + " is no longer open.");
            }
            // Passes the listing on so the deposit knows the seller and the amount.
            return l;
        }).whenComplete((listing, error) -> {
            if (error != null) {
                // Any failure up to here happened before or at the claim, so no money moved.
                market.runner().runMain(() -> result.completeExceptionally(unwrap(error)));
                return;
            }
            // The deposit is handed to runFor keyed by the seller's id instead of the database
            // runner.
            market.runner().runFor(listing.sellerId(), () -> depositRefund(caseId, actorId, actorName,
                    reason, listing, result));
        });
    }

    private void depositRefund(long caseId, UUID actorId, String actorName, String reason,
                               Listing listing, CompletableFuture<String> result) {
        EconomyResult refund;
        // An unavailable economy counts as REFUSED because nothing was attempted; a throwing
        // gateway counts as AMBIGUOUS because money may have moved.
        try {
            refund = economy.isAvailable()
                    ? economy.deposit(listing.sellerId(), listing.feeMinor())
                    : EconomyResult.refused("economy unavailable", null, null);
        } catch (Throwable t) {
            refund = EconomyResult.ambiguous("gateway threw " + t, null, null);
        }
        // Copied into an effectively final local so the lambdas below can capture it.
        EconomyResult r = refund;
        market.runner().runDb(() -> {
            switch (r.outcome()) {
                // Resolves from RESOLVING, with the gateway's description added to the stored
                // outcome.
                case SUCCESS -> store.database().transaction(c -> {
                    store.resolveCase(c, caseId, CaseStatus.RESOLVING, Action.REFUND_FEE.id, reason,
                            "Fee refunded to " + listing.sellerName() + ". " + r.describe(),
                            actorId, actorName, market.now());
                    return null;
                });
                // Puts the case back to OPEN with the reason, so an admin can choose again.
                case REFUSED -> store.reopenCase(caseId, "Refund refused, nothing moved: " + r.describe(),
                        market.now());
                case AMBIGUOUS -> {
                    // Stays RESOLVING. Neither retry nor touch the balance until a human looks.
                    store.audit(actorId, actorName, "RECOVERY_RESOLVE_UNCERTAIN", "case:" + caseId,
                            "Refund outcome unknown; case left RESOLVING: " + r.describe(), market.now());
                }
            }
            return r;
        }).whenComplete((done, dbError) -> market.runner().runMain(() -> {
            // The economy result is logged at SEVERE and put into the admin message so a
            // recorded-nothing refund can still be reconciled by hand.
            if (dbError != null) {
                logger.log(Level.SEVERE, "Could not record fee refund result for case #" + caseId
                        + ": " + r.describe(), dbError);
                result.completeExceptionally(new ResolutionException(
                        "The refund result could not be saved: " + r.describe()));
                return;
            }
            // Only SUCCESS completes normally; REFUSED and AMBIGUOUS both fail the future with
            // guidance for the admin.
            switch (r.outcome()) {
                case SUCCESS -> result.complete("Fee refunded to " + listing.sellerName() + ".");
                case REFUSED -> result.completeExceptionally(new ResolutionException(
                        "The economy refused the refund; nothing moved. Case reopened."));
                case AMBIGUOUS -> result.completeExceptionally(new ResolutionException(
                        "The refund outcome is unknown. Case left RESOLVING; check the seller's "
                                + "balance before doing anything else."));
            }
        }));
    }

    /**
     * Unwraps one level only, and only when a cause exists.
     */
    private static Throwable unwrap(Throwable error) {
        return error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
    }
}
