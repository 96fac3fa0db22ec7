/*
 * Drives each market operation as a chain of checks, database tasks and gateway calls, each chain
 * ending by completing one CompletableFuture. A public operation first claims the player in the
 * busy set, runs its own checks on current rules and player state, and writes an intent row
 * through the store. It then moves the item or money through the gateways and records the result.
 * Shared state is the market status, the busy set, the set of payouts in flight and a cache of
 * blocked players. Call start, then open, before players can list, buy or claim.
 */
package dev.bloom.auction.service;

import dev.bloom.auction.domain.BuyQuote;
import dev.bloom.auction.domain.CollectionEntry;
import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.domain.Purchase;
import dev.bloom.auction.domain.SellQuote;
import dev.bloom.auction.domain.States;
import dev.bloom.auction.economy.EconomyGateway;
import dev.bloom.auction.economy.EconomyResult;
import dev.bloom.auction.storage.CaseDraft;
import dev.bloom.auction.storage.Evidence;
import dev.bloom.auction.storage.MarketStore;

import java.sql.SQLException;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every operation that moves an item or money between a player and the market. Not Bukkit-aware: it
 * works through a {@link PlayerGateway}, an {@link EconomyGateway} and a {@link TaskRunner}.
 *
 * <h3>Orderings enforced here</h3>
 * <ul>
 *   <li><b>Reserve before money.</b> {@link MarketStore#reserve} decides on the database; only then is
 *       the buyer charged.</li>
 *   <li><b>Charge before give.</b> The item is given only after a {@code SUCCESS} charge; an
 *       {@code AMBIGUOUS} charge opens a recovery case instead.</li>
 *   <li><b>Buyer side before the seller's payout.</b> The purchase is recorded first; paying the seller
 *       may then be retried.</li>
 *   <li><b>Unclear outcomes become recovery cases</b>; if a case cannot be recorded, the market
 *       pauses.</li>
 * </ul>
 *
 * <p>Every operation also reports outward through the {@link MarketListener} set with
 * {@link #setListener}.</p>
 */
public final class MarketService {

    /** Market lifecycle; new listings, purchases and claims need OPEN. */
    public enum Status { STARTING, OPEN, PAUSED }

    /**
     * What {@link #start} brought up.
     *
     * @param report           the startup recovery's own report
     * @param activeListings   listings active after recovery
     * @param expiredAtStartup listings whose deadline passed during downtime and were expired at startup
     */
    public record StartupState(MarketStore.StartupReport report,
                               List<Listing> activeListings,
                               List<Listing> expiredAtStartup) {}

    /**
     * Total tries, counting the first, that persistent makes before it rethrows the last
     * SQLException.
     */
    private static final int PERSIST_ATTEMPTS = 3;
    private final MarketStore store;
    private final TaskRunner runner;
    private final EconomyGateway economy;
    private final PlayerGateway players;
    /**
     * Read again at each check, so a rules change takes effect on the next operation, even in the
     * middle of one.
     */
    private final Supplier<MarketRules> rules;
    private final Clock clock;
    private final Logger logger;
    /**
     * Ids of players with an unfinished operation. begin adds an id and the completion of its
     * future removes it, so each player runs one operation at a time.
     */
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();
    /**
     * Purchase ids whose payout is claimed and not yet settled. The id is removed when claiming
     * fails or finds nothing, and when the payout is completed, released or moved to recovery.
     */
    private final Set<String> payoutsInFlight = ConcurrentHashMap.newKeySet();
    /**
     * In-memory copy of the stored blocks. start replaces it after recovery, and block and unblock
     * update it after their write succeeds. isBlocked reads only this map.
     */
    private final Map<UUID, MarketStore.BlockEntry> blocks = new ConcurrentHashMap<>();
    /**
     * Never null; setListener maps null to NONE, so callbacks can call it without checking.
     */
    private volatile MarketListener listener = MarketListener.NONE;
    /**
     * Volatile because task callbacks read it in every check, and a pause from one flow must stop
     * the next step of another.
     */
    private volatile Status status = Status.STARTING;
    /**
     * Set by pause and shutdown; open clears it back to null.
     */
    private volatile String pauseReason;

    public MarketService(MarketStore store, TaskRunner runner, EconomyGateway economy, PlayerGateway players,
                         Supplier<MarketRules> rules, Clock clock, Logger logger) {
        this.store = store; this.runner = runner; this.economy = economy; this.players = players;
        this.rules = rules; this.clock = clock; this.logger = logger;
    }

    public void setListener(MarketListener listener) { this.listener = listener == null ? MarketListener.NONE : listener; }
    public MarketStore store() { return store; }
    public TaskRunner runner() { return runner; }
    public Status status() { return status; }
    public String pauseReason() { return pauseReason; }
    /**
     * Every timestamp this service writes or compares comes from the injected clock, in epoch
     * milliseconds.
     */
    public long now() { return clock.millis(); }

    /**
     * Runs startup recovery, loads the block cache, expires overdue listings and loads the active ones,
     * all in one database task.
     */
    public CompletableFuture<StartupState> start() {
        CompletableFuture<StartupState> result = new CompletableFuture<>();
        // Captured once, so recovery and the startup expiry judge deadlines against the same
        // instant.
        long now = now();
        db(() -> {
            MarketStore.StartupReport report = store.startupRecovery(now);
            Map<UUID, MarketStore.BlockEntry> loaded = store.loadBlocks();
            // Listings whose deadline passed during downtime are expired here.
            List<Listing> expired = store.expireDue(now, Integer.MAX_VALUE);
            List<Listing> active = store.loadActiveListings();
            // The cache is swapped only after all four reads succeed. If any of them throws, the
            // old cache stays and the future fails. start leaves the status at STARTING.
            blocks.clear(); blocks.putAll(loaded);
            return new StartupState(report, active, expired);
        }, (s, err) -> {
            if (err != null) result.completeExceptionally(err);
            else result.complete(s);
        });
        return result;
    }

    public void open() { status = Status.OPEN; pauseReason = null; }
    /** Stops new work; the reason is logged when the market was not already paused. */
    public void pause(String reason) {
        // Logs only on the change into PAUSED; a further pause just replaces the reason.
        if (status != Status.PAUSED) logger.severe("Marketplace paused: " + reason);
        status = Status.PAUSED; pauseReason = reason;
    }
    /** Marks the market paused for server shutdown. */
    public void shutdown() { status = Status.PAUSED; pauseReason = "Server stopping"; }
    /**
     * Only a PAUSED market resumes. A market still STARTING returns false, and only open moves it
     * on.
     */
    public boolean resume() { if (status == Status.PAUSED) { open(); return true; } return false; }

    public boolean isBlocked(UUID player) { return blocks.containsKey(player); }
    /**
     * A read-only view of the live map, so later block and unblock calls show through it.
     */
    public Map<UUID, MarketStore.BlockEntry> blocks() { return Collections.unmodifiableMap(blocks); }

    public CompletableFuture<Boolean> block(UUID player, String name, String reason, UUID actorId, String actorName) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // Captured once, so the stored row and the cached entry carry the same timestamp.
        long now = now();
        db(() -> store.block(player, name, reason, actorId, actorName, now), (changed, err) -> {
            if (err != null) result.completeExceptionally(err);
            else {
                // The cache entry is written even when the store reports no change, which
                // refreshes the name, reason and actor for a player who was already blocked.
                blocks.put(player, new MarketStore.BlockEntry(player, name, reason, actorName, now));
                result.complete(changed);
            }
        });
        return result;
    }

    public CompletableFuture<Boolean> unblock(UUID player, String name, UUID actorId, String actorName) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        db(() -> store.unblock(player, name, actorId, actorName, now()), (changed, err) -> {
            if (err != null) result.completeExceptionally(err);
            else {
                // Removed whatever the store returned, so the cache always ends with the player
                // not blocked after a successful write.
                blocks.remove(player);
                result.complete(changed);
            }
        });
        return result;
    }

    // --- createListing --------------------------------------------------------------------------

    /**
     * Records a pending listing, then charges the fee and takes the item. A fee or item step with an
     * unclear result becomes a recovery case instead of a listing.
     */
    public CompletableFuture<Outcome> createListing(SellQuote q, int limit) {
        // If the seller already has an operation running, this future is already complete with
        // BUSY and is returned unchanged.
        CompletableFuture<Outcome> result = begin(q.sellerId());
        if (result.isDone()) return result;
        // Fails fast before anything is written. A null result means every listing condition
        // holds.
        Outcome pre = sellChecks(q);
        if (pre != null) return finish(result, pre);
        long now = now();
        // The pending row is written before the fee or the item moves, so a crash from here on
        // leaves a row for startup recovery to find.
        dbFor(q.sellerId(), () -> store.insertPendingListing(q, limit, now), (insert, err) -> {
            if (err != null) {
                logger.log(Level.WARNING, "Could not record pending listing for " + q.sellerName(), err);
                finish(result, Outcome.of(Outcome.Code.ERROR));
                return;
            }
            switch (insert.status()) {
                // The outcome carries the seller's current open count and the limit, for the
                // message.
                case LIMIT_REACHED -> finish(result, Outcome.limitReached(insert.openCount(), limit));
                case DUPLICATE_QUOTE -> finish(result, Outcome.of(Outcome.Code.ALREADY_LISTED));
                // Only this case goes on to move money and the item, using the id of the new
                // pending row.
                case OK -> escrow(q, insert.listingId(), result);
                default -> { }
            }
        });
        return result;
    }

    /** The second half of createListing: charges the fee, takes the item and activates the listing. */
    private void escrow(SellQuote q, long listingId, CompletableFuture<Outcome> result) {
        UUID seller = q.sellerId();
        // Checked again: anything that changed since the first check must win over the half-made listing.
        Outcome recheck = sellChecks(q);
        // voidListing runs in the background, and the caller is answered at once with the failed
        // check.
        if (recheck != null) {
            voidListing(listingId, "Re-check failed before escrow: " + recheck.code());
            finish(result, recheck);
            return;
        }
        // Stays null when no fee applies. It is read again below, to decide on a refund and to
        // fill in evidence.
        EconomyResult fee = null;
        // A zero fee skips the economy entirely; the has check in sellChecks is also skipped for
        // it.
        if (q.feeMinor() > 0L) {
            fee = safeWithdraw(seller, q.feeMinor());
            // A refused withdrawal moved no money, so voiding the pending row is enough.
            if (fee.outcome() == EconomyResult.Outcome.REFUSED) {
                voidListing(listingId, "Listing fee refused: " + fee.message());
                finish(result, Outcome.of(Outcome.Code.FEE_UNAFFORDABLE, q.feeMinor()));
                return;
            }
            // The item is not taken, and the pending row is voided and the case recorded in one
            // write, retried by persistent.
            if (fee.outcome() == EconomyResult.Outcome.AMBIGUOUS) {
                CaseDraft draft = feeCase(q, listingId, fee,
                        "The listing-fee withdrawal did not give a clear result. The item was NOT taken.");
                dbFor(seller, persistent(() -> store.voidPendingWithCase(listingId, "Fee outcome unknown",
                                draft, now())),
                      (caseId, dbErr) -> {
                          caseRecorded(caseId, draft, dbErr);
                          finish(result, Outcome.of(Outcome.Code.FEE_UNCERTAIN, q.feeMinor()));
                      });
                return;
            }
        }
        boolean removed;
        // False means the slot no longer holds exactly the quoted item, so nothing was taken.
        try { removed = players.removeExact(seller, q.slot(), q.item()); }
        catch (Throwable t) {
            // Whether the item left the inventory is unknown: quarantine the listing with a case.
            logger.log(Level.SEVERE, "Removing listed item threw for " + q.sellerName(), t);
            CaseDraft draft = new CaseDraft(States.CaseType.LISTING_ESCROW, "LISTING_ESCROW:" + listingId,
                    listingId, null, null, seller, q.sellerName(),
                    "Taking the item for listing #" + listingId + " failed unexpectedly.",
                    Evidence.of("Listing", "#" + listingId, "Seller", q.sellerName() + " (" + seller + ")",
                            "Item", q.item().amount() + "x " + q.item().name(),
                            "Fee", fee == null ? "none" : fee.describe(),
                            "Error", t.toString(),
                            "Unknown", "Whether the item left the seller's inventory.",
                            "Check", "The seller's inventory for this exact item."));
            dbFor(seller, persistent(() -> store.quarantinePendingWithCase(listingId, draft, now())),
                  (caseId, dbErr) -> {
                      caseRecorded(caseId, draft, dbErr);
                      finish(result, Outcome.of(Outcome.Code.ESCROW_UNCERTAIN));
                  });
            return;
        }
        if (!removed) {
            // Refund a fee that was charged; if the refund does not succeed, a case is opened.
            if (fee != null) {
                EconomyResult refund = safeDeposit(seller, q.feeMinor());
                // Both REFUSED and AMBIGUOUS refunds open a case here, because in neither is the
                // seller known to have the fee back.
                if (refund.outcome() != EconomyResult.Outcome.SUCCESS) {
                    CaseDraft draft = feeCase(q, listingId, fee,
                            "The fee was charged but the item could not be taken, and refunding the fee failed: "
                                    + refund.describe());
                    dbFor(seller, persistent(() -> store.voidPendingWithCase(listingId,
                                    "Fee charged, item not taken, refund failed", draft, now())),
                          (caseId, dbErr) -> {
                              caseRecorded(caseId, draft, dbErr);
                              finish(result, Outcome.of(Outcome.Code.FEE_UNCERTAIN, q.feeMinor()));
                          });
                    return;
                }
            }
            // Reached with no fee, or after a refund that succeeded, so nothing is owed and
            // voiding the row settles it.
            voidListing(listingId, "Item changed at escrow time");
            finish(result, Outcome.of(Outcome.Code.ITEM_CHANGED));
            return;
        }
        // Player data is saved, when the rules ask for it, before the activation write.
        saveIfConfigured(seller);
        // Read again, so the listing's duration runs from activation and not from the quote.
        long now = now();
        // Retried up to PERSIST_ATTEMPTS times, because a failure here leaves the item taken with
        // no active listing.
        dbFor(seller, persistent(() -> store.activateListing(listingId, now, q.durationMillis())),
              (listing, dbErr) -> {
                  if (dbErr != null) {
                      // The item was taken but the listing is not active; pause instead of undoing anything.
                      logger.log(Level.SEVERE, "Item for listing #" + listingId + " was taken from " + q.sellerName()
                              + " but activating the listing failed. It will be quarantined on next start.", dbErr);
                      pause("Could not record listing #" + listingId + " after taking the item");
                      finish(result, Outcome.of(Outcome.Code.SAVE_FAILED_AFTER_TRANSFER));
                      return;
                  }
                  // published may take the listing down at once if its item became prohibited in
                  // the meantime.
                  published(listing);
                  finish(result, Outcome.of(Outcome.Code.LISTED, q.priceMinor()));
              });
    }

    /**
     * Every condition for listing, in one place; used before the pending row is written and again
     * before escrow.
     */
    private Outcome sellChecks(SellQuote q) {
        // Read once, so every condition in this call sees the same rules.
        MarketRules r = rules.get();
        UUID id = q.sellerId();
        // Checks run in this order and the first failure wins. A player who is both offline and
        // blocked gets OFFLINE.
        if (status != Status.OPEN) return Outcome.of(Outcome.Code.MARKET_CLOSED);
        if (!players.isOnline(id)) return Outcome.of(Outcome.Code.OFFLINE);
        if (!players.hasPermission(id, Permissions.SELL)) return Outcome.of(Outcome.Code.NO_PERMISSION);
        if (isBlocked(id)) return Outcome.of(Outcome.Code.BLOCKED);
        if (r.blockCreative() && players.isCreative(id)) return Outcome.of(Outcome.Code.CREATIVE_BLOCKED);
        // Quote age is compared strictly. With createdAt 10,000, a 30,000 timeout and now 40,000,
        // the difference of 30,000 is not greater, so it passes; at 40,001 the quote has expired.
        if (now() - q.createdAt() > r.quoteTimeoutMillis()) return Outcome.of(Outcome.Code.QUOTE_EXPIRED);
        if (!r.priceAllowed(q.priceMinor())) return Outcome.of(Outcome.Code.PRICE_INVALID);
        if (!r.itemAllowed().test(q.item())) return Outcome.of(Outcome.Code.ITEM_PROHIBITED);
        // Confirms the quoted slot still holds exactly the quoted item, so the escrow step takes
        // what the seller was quoted for.
        if (!players.holdsExact(id, q.slot(), q.item())) return Outcome.of(Outcome.Code.ITEM_CHANGED);
        if (!economy.isAvailable()) return Outcome.of(Outcome.Code.ECONOMY_UNAVAILABLE);
        // Affordability is only asked when a fee applies and the economy is up.
        if (q.feeMinor() > 0L && !economy.has(id, q.feeMinor())) {
            return Outcome.of(Outcome.Code.FEE_UNAFFORDABLE, q.feeMinor());
        }
        return null;
    }

    /**
     * Both callers reach this before the item is removed, which is why the evidence says the item
     * is still with the seller.
     */
    private CaseDraft feeCase(SellQuote q, long listingId, EconomyResult fee, String summary) {
        return new CaseDraft(States.CaseType.LISTING_FEE, "LISTING_FEE:" + listingId, listingId, null, null,
                q.sellerId(), q.sellerName(), summary,
                Evidence.of("Listing", "#" + listingId, "Seller", q.sellerName() + " (" + q.sellerId() + ")",
                        "Fee (minor units)", Long.toString(q.feeMinor()),
                        "Withdrawal result", fee.describe(),
                        "Item", "Not taken; still with the seller.",
                        "Check", "Economy logs for the fee."));
    }

    /**
     * Runs in the background. A failure is only logged, and the caller does not wait for the
     * write.
     */
    private void voidListing(long listingId, String note) {
        db(() -> store.voidPendingListing(listingId, note, now()), (ok, err) -> {
            if (err != null) logger.log(Level.SEVERE,
                    "Could not void pending listing #" + listingId + "; it will be quarantined on next start", err);
        });
    }

    // --- purchase -------------------------------------------------------------------------------

    public CompletableFuture<Outcome> purchase(BuyQuote q, States.Channel channel) {
        CompletableFuture<Outcome> result = begin(q.buyerId());
        if (result.isDone()) return result;
        // Checked with the quote's own seller, price and item, before anything is reserved.
        Outcome pre = buyChecks(q.buyerId(), channel, q.sellerId(), q.priceMinor(), q.item());
        if (pre != null) {
            // A prohibited item also takes the listing down and returns it to its seller, so it is
            // not offered again.
            if (pre.code() == Outcome.Code.LISTING_PROHIBITED) returnProhibitedIds(List.of(q.listingId()));
            return finish(result, pre);
        }
        // A new id for each attempt. The store records the reservation under it, and every later
        // step refers to it.
        String purchaseId = UUID.randomUUID().toString();
        long now = now();
        long granularity = rules.get().money().granularity();
        dbFor(q.buyerId(), () -> store.reserve(q, purchaseId, channel, now, granularity), (reserve, err) -> {
            if (err != null) {
                logger.log(Level.WARNING, "Could not reserve listing #" + q.listingId(), err);
                finish(result, Outcome.of(Outcome.Code.ERROR));
                return;
            }
            switch (reserve.status()) {
                // The listener is told so that open views drop a listing that someone else
                // reserved, or that ended.
                case NOT_AVAILABLE -> {
                    listener.listingUnavailable(q.listingId());
                    finish(result, Outcome.of(Outcome.Code.NOT_AVAILABLE));
                }
                case OWN_LISTING -> finish(result, Outcome.of(Outcome.Code.OWN_LISTING));
                case QUOTE_CHANGED -> finish(result, Outcome.of(Outcome.Code.QUOTE_CHANGED));
                case OK -> {
                    // From here on the listing is reserved for this buyer, so others are told it
                    // is gone before the charge.
                    listener.listingUnavailable(q.listingId());
                    afterReserve(reserve.purchase(), reserve.listing(), channel, result);
                }
                default -> { }
            }
        });
        return result;
    }

    /** The reservation is committed; a failure from here on aborts the purchase. */
    private void afterReserve(Purchase p, Listing listing, States.Channel channel, CompletableFuture<Outcome> result) {
        // Runs again on the reserved listing's item and the purchase's price, which the store
        // settled, rather than on the quote.
        Outcome recheck = buyChecks(p.buyerId(), channel, p.sellerId(), p.priceMinor(), listing.item());
        if (recheck != null) {
            // abort runs in the background and may republish the listing; the buyer is answered at
            // once.
            abort(p, "Re-check failed after reservation: " + recheck.code());
            finish(result, recheck);
            return;
        }
        dbFor(p.buyerId(), () -> store.markCharging(p.id(), now()), (marked, err) -> {
            // Anything but TRUE, including null, counts as the intent not being recorded.
            if (err != null || !Boolean.TRUE.equals(marked)) {
                // The buyer is only charged once the charge intent is recorded.
                if (err != null) logger.log(Level.WARNING, "Could not record charge intent for " + p.id(), err);
                abort(p, "Could not record charge intent");
                finish(result, Outcome.of(Outcome.Code.ERROR));
                return;
            }
            chargeAndDeliver(p, listing, channel, result);
        });
    }

    /**
     * Final check, then charges the buyer and gives the item. Only a successful charge lets the item
     * move; a refused charge aborts, an unclear charge or a failed delivery becomes a recovery case.
     */
    private void chargeAndDeliver(Purchase p, Listing listing, States.Channel channel,
                                  CompletableFuture<Outcome> result) {
        // The last check before any money moves. The charge below is attempted only if it passes.
        Outcome recheck = buyChecks(p.buyerId(), channel, p.sellerId(), p.priceMinor(), listing.item());
        if (recheck != null) {
            abort(p, "Final check failed before charging: " + recheck.code());
            finish(result, recheck);
            return;
        }
        // safeWithdraw turns a throwing gateway into AMBIGUOUS, so an exception cannot let the
        // item move without a clear charge.
        EconomyResult charge = safeWithdraw(p.buyerId(), p.priceMinor());
        // A refused charge moved no money, so aborting releases the reservation with nothing owed.
        if (charge.outcome() == EconomyResult.Outcome.REFUSED) {
            abort(p, "Withdrawal refused: " + charge.message());
            finish(result, Outcome.of(Outcome.Code.PAYMENT_REFUSED, p.priceMinor()));
            return;
        }
        // The purchase leaves CHARGING for recovery, and the item is withheld until the case is
        // settled.
        if (charge.outcome() == EconomyResult.Outcome.AMBIGUOUS) {
            purchaseRecovery(p, chargeCase(p, charge,
                    "The withdrawal did not give a clear result. The item was NOT given."),
                             result, Outcome.Code.PAYMENT_UNCERTAIN);
            return;
        }
        // The part of the item that did not fit, or null when all of it went into the inventory.
        ItemPayload leftover;
        try { leftover = players.give(p.buyerId(), listing.item()); }
        catch (Throwable t) {
            logger.log(Level.SEVERE, "Delivering purchase " + p.id() + " threw after charging the buyer", t);
            purchaseRecovery(p, chargeCase(p, charge,
                            "The buyer WAS charged, then giving the item failed unexpectedly: " + t),
                    result, Outcome.Code.DELIVERY_UNCERTAIN);
            return;
        }
        // Saved before the buyer-side record, once the buyer has been charged and the item given.
        saveIfConfigured(p.buyerId());
        long now = now();
        // No payout attempt before this record has committed.
        dbFor(p.buyerId(), persistent(() -> store.completeBuyerSide(p.id(), leftover,
                        charge.balanceBefore(), charge.balanceAfter(), now)),
              (done, err) -> {
                  if (err != null) {
                      logger.log(Level.SEVERE, "Purchase " + p.id() + ": buyer charged and item delivered"
                              + (leftover != null ? " (leftover " + leftover.amount() + "x " + leftover.material()
                              + " NOT stored)" : "") + ", but recording it failed. It will be quarantined on next start.", err);
                      // Money and item have both moved with no record, so the market stops instead
                      // of trying to undo either.
                      pause("Could not record purchase " + p.id() + " after charging the buyer");
                      finish(result, Outcome.of(Outcome.Code.SAVE_FAILED_AFTER_TRANSFER, p.priceMinor(), p.id()));
                      return;
                  }
                  // A leftover switches the code to the partial one. The price and purchase id go
                  // with both codes.
                  finish(result, Outcome.of(leftover == null ? Outcome.Code.PURCHASED
                          : Outcome.Code.PURCHASED_PARTLY_TO_COLLECTION, p.priceMinor(), p.id()));
                  // Reached only after the buyer-side write committed; startPayout claims the
                  // seller's payout from the store.
                  startPayout(p.id());
              });
    }

    /**
     * Every condition for buying, in one place; asked before reserving, after reserving and again just
     * before the buyer is charged.
     */
    private Outcome buyChecks(UUID buyer, States.Channel channel, UUID seller, long price, ItemPayload item) {
        if (status != Status.OPEN) return Outcome.of(Outcome.Code.MARKET_CLOSED);
        if (!players.isOnline(buyer)) return Outcome.of(Outcome.Code.OFFLINE);
        // The && binds tighter than ||, so the QUICKBUY permission is required only on the
        // quick-buy channel.
        if (!players.hasPermission(buyer, Permissions.USE)
                || !players.hasPermission(buyer, Permissions.BUY)
                || channel == States.Channel.QUICK_BUY && !players.hasPermission(buyer, Permissions.QUICKBUY)) {
            return Outcome.of(Outcome.Code.NO_PERMISSION);
        }
        if (isBlocked(buyer)) return Outcome.of(Outcome.Code.BLOCKED);
        // Catches buying your own listing before the store is asked. The store reports OWN_LISTING
        // too, from reserve.
        if (buyer.equals(seller)) return Outcome.of(Outcome.Code.OWN_LISTING);
        // Uses the prohibited predicate, while sellChecks uses the separate allowed predicate.
        if (rules.get().itemProhibited().test(item)) return Outcome.of(Outcome.Code.LISTING_PROHIBITED);
        if (!economy.isAvailable()) return Outcome.of(Outcome.Code.ECONOMY_UNAVAILABLE);
        // Affordability is asked ahead of time. The withdrawal's own REFUSED still decides the
        // actual charge.
        if (!economy.has(buyer, price)) return Outcome.of(Outcome.Code.INSUFFICIENT_FUNDS, price);
        // Maps every Fit value the same way fitOutcome does; FITS gives null, meaning all checks
        // passed.
        return switch (players.canFit(buyer, item)) {
            case FITS -> null;
            case NO_ROOM -> Outcome.of(Outcome.Code.INVENTORY_FULL);
            case OFFLINE -> Outcome.of(Outcome.Code.OFFLINE);
            case UNREADABLE -> Outcome.of(Outcome.Code.ITEM_UNREADABLE);
        };
    }

    /**
     * Used both for an unclear charge and for a delivery that threw after a successful charge; the
     * summary tells them apart.
     */
    private CaseDraft chargeCase(Purchase p, EconomyResult charge, String summary) {
        return new CaseDraft(States.CaseType.PURCHASE_CHARGE, "PURCHASE_CHARGE:" + p.id(), p.listingId(),
                p.id(), null, p.buyerId(), p.buyerName(), summary,
                Evidence.of("Transaction", p.id(), "Buyer", p.buyerName() + " (" + p.buyerId() + ")",
                        "Seller", p.sellerName() + " (" + p.sellerId() + ")",
                        "Item", p.item().amount() + "x " + p.item().name(),
                        "Price (minor units)", Long.toString(p.priceMinor()),
                        "Withdrawal result", charge.describe(),
                        "Check", "Economy logs/balance for the buyer, and the buyer's inventory."));
    }

    /**
     * Runs in the background. The store hands back the listing, if any, so it can be offered
     * again.
     */
    private void abort(Purchase p, String note) {
        db(() -> store.abortPurchase(p.id(), note, now()), (listing, err) -> {
            if (err != null) {
                logger.log(Level.SEVERE, "Could not abort purchase " + p.id()
                        + "; startup recovery will handle it", err);
                return;
            }
            // Republish the listing only if it is active again and not yet expired.
            listing.filter(l -> l.state() == States.ListingState.ACTIVE && l.expiresAt() > now())
                   .ifPresent(this::published);
        });
    }

    /** Moves a purchase that is CHARGING into recovery, together with its case. */
    private void purchaseRecovery(Purchase p, CaseDraft draft, CompletableFuture<Outcome> result, Outcome.Code code) {
        // Moves the purchase to recovery only from the CHARGING state, and writes the case in the
        // same store call.
        dbFor(p.buyerId(), persistent(() -> store.purchaseToRecovery(p.id(), States.PurchaseState.CHARGING,
                        draft.summary(), draft, now())),
              (caseId, err) -> {
                  caseRecorded(caseId, draft, err);
                  // The caller hears the given uncertainty code, with the price and purchase id,
                  // even if the case failed to record. In that case caseRecorded has paused the
                  // market.
                  finish(result, Outcome.of(code, p.priceMinor(), p.id()));
              });
    }

    // --- payout ---------------------------------------------------------------------------------

    /**
     * Claims a seller's payout in the store and runs it. {@code payoutsInFlight} keeps the same purchase
     * from being started twice at once.
     */
    public void startPayout(String purchaseId) {
        // add returns false when the id is already present, so a second call during a running
        // payout does nothing.
        if (!payoutsInFlight.add(purchaseId)) return;
        long now = now();
        // The store claims the payout at this instant. An empty result means there is nothing to
        // pay for this id now.
        db(() -> store.claimPayout(purchaseId, now), (claimed, err) -> {
            if (err != null || claimed.isEmpty()) {
                // Cleared so that a later retryDuePayouts call can try this purchase again.
                payoutsInFlight.remove(purchaseId);
                if (err != null) logger.log(Level.WARNING, "Could not start payout for " + purchaseId, err);
                return;
            }
            Purchase p = claimed.get();
            // The deposit runs through runner.runFor for the seller, outside this database
            // callback.
            runner.runFor(p.sellerId(), () -> payout(p));
        });
    }

    /**
     * Deposits the seller's proceeds. A refused deposit is retried later with a growing delay; an
     * unclear one, or too many refusals, becomes a recovery case.
     */
    private void payout(Purchase p) {
        MarketRules r = rules.get();
        // An economy outage is released with a retry delay and countAttempt false, so it never
        // counts toward the refusal limit.
        if (!economy.isAvailable()) {
            releasePayout(p, now() + r.payoutRetryDelayMs(), "Economy unavailable", false);
            return;
        }
        // Zero proceeds skip the economy call and are treated as a successful deposit with no
        // balances.
        EconomyResult deposit = p.proceedsMinor() == 0L
                ? EconomyResult.success(null, null) : safeDeposit(p.sellerId(), p.proceedsMinor());
        switch (deposit.outcome()) {
            case SUCCESS -> {
                // Built before the write, so the payload is saved with the completed payout. It is
                // null if building it threw.
                String payload = safePayload(p);
                // The webhook payload is stored together with the completed payout.
                db(persistent(() -> store.completePayout(p.id(), payload, now())), (done, err) -> {
                    // Cleared before the error check, so the id is freed whether or not the write
                    // succeeded.
                    payoutsInFlight.remove(p.id());
                    if (err != null) {
                        logger.log(Level.SEVERE, "Seller paid for " + p.id()
                                + " but recording it failed. It will be quarantined on next start.", err);
                        pause("Could not record payout for " + p.id());
                        return;
                    }
                    // Receives what completePayout returned, only after the payout is recorded.
                    listener.saleCompleted(done);
                });
            }
            case REFUSED -> {
                // Counts this refusal. With payoutMaxAttempts 5 and four earlier refusals,
                // attempts is 5 and the payout goes to recovery.
                int attempts = p.payoutAttempts() + 1;
                if (attempts >= r.payoutMaxAttempts()) {
                    payoutRecovery(p, "The economy refused the payout " + attempts
                                    + " times. The balance was unchanged each time, so the seller has NOT been paid.",
                            deposit);
                } else {
                    // Exponential backoff capped at one hour. With a 60,000 ms base, attempt 1
                    // waits 60,000 and attempt 3 waits 240,000. Attempt 7 would be 3,840,000,
                    // capped to 3,600,000. The exponent is capped at 20 so the shift cannot
                    // overflow.
                    long delay = Math.min(3_600_000L,
                            r.payoutRetryDelayMs() * (1L << Math.min(20, attempts - 1)));
                    releasePayout(p, now() + delay, "Deposit refused: " + deposit.message(), true);
                }
            }
            // An unclear deposit is not repeated, so the seller cannot be paid twice; it becomes a case.
            case AMBIGUOUS -> payoutRecovery(p, "The payout did not give a clear result.", deposit);
            default -> { }
        }
    }

    /** Hands a claimed payout back so it is retried at {@code nextAt}. */
    private void releasePayout(Purchase p, long nextAt, String error, boolean countAttempt) {
        // The store's release returns nothing, so the work returns null to fit Callable.
        db(() -> { store.releasePayout(p.id(), nextAt, error, countAttempt, now()); return null; },
           (v, err) -> {
               // Cleared whatever the outcome of the write, so the next due sweep can claim the
               // payout again.
               payoutsInFlight.remove(p.id());
               if (err != null) logger.log(Level.SEVERE,
                       "Could not release payout " + p.id() + "; it will be quarantined on next start", err);
           });
    }

    private void payoutRecovery(Purchase p, String summary, EconomyResult deposit) {
        // Built for the seller's side, and the evidence records that the buyer's side is complete.
        CaseDraft draft = new CaseDraft(States.CaseType.PURCHASE_PAYOUT, "PURCHASE_PAYOUT:" + p.id(),
                p.listingId(), p.id(), null, p.sellerId(), p.sellerName(), summary,
                Evidence.of("Transaction", p.id(), "Seller", p.sellerName() + " (" + p.sellerId() + ")",
                        "Proceeds (minor units)", Long.toString(p.proceedsMinor()),
                        "Deposit result", deposit.describe(),
                        "Known", "The buyer was charged and received the item.",
                        "Check", "Economy logs/balance for the seller."));
        // Moves the purchase to recovery only from PAYOUT_ATTEMPTING; the write is retried through
        // persistent.
        db(persistent(() -> store.purchaseToRecovery(p.id(), States.PurchaseState.PAYOUT_ATTEMPTING,
                        summary, draft, now())),
           (caseId, err) -> {
               payoutsInFlight.remove(p.id());
               caseRecorded(caseId, draft, err);
           });
    }

    /**
     * Starts payouts whose retry time has come, at most 25 per call; the rest follow on the next call.
     */
    public void retryDuePayouts() {
        // Only an OPEN market pays out retries; a PAUSED or STARTING one leaves them due.
        if (status != Status.OPEN) return;
        // At most 25 ids per sweep. Ids already in flight are skipped by startPayout itself.
        db(() -> store.duePayouts(now(), 25), (ids, err) -> {
            if (err != null) {
                logger.log(Level.WARNING, "Could not load due payouts", err);
                return;
            }
            ids.forEach(this::startPayout);
        });
    }

    /** Builds the webhook payload stored with the payout; a failure gives no payload. */
    private String safePayload(Purchase p) {
        // Any Throwable from the listener is caught, so a payload problem cannot stop a payout
        // from being recorded.
        try { return listener.webhookPayload(p); }
        catch (Throwable t) {
            logger.log(Level.WARNING, "Could not build Discord payload for " + p.id(), t);
            return null;
        }
    }

    // --- cancel ---------------------------------------------------------------------------------

    /** Cancels a seller's own listing. */
    public CompletableFuture<Outcome> cancel(UUID seller, long listingId) {
        CompletableFuture<Outcome> result = begin(seller);
        if (result.isDone()) return result;
        // Only STARTING is refused, so a seller can still cancel while the market is PAUSED.
        if (status == Status.STARTING) return finish(result, Outcome.of(Outcome.Code.MARKET_CLOSED));
        dbFor(seller, () -> store.cancel(listingId, seller, now()), (close, err) -> {
            if (err != null) {
                logger.log(Level.WARNING, "Could not cancel listing #" + listingId, err);
                finish(result, Outcome.of(Outcome.Code.ERROR));
                return;
            }
            switch (close.status()) {
                // On success, open views are told the listing is gone before the seller is
                // answered.
                case OK -> { listener.listingUnavailable(listingId); finish(result, Outcome.of(Outcome.Code.CANCELLED)); }
                case NOT_OWNER -> finish(result, Outcome.of(Outcome.Code.NOT_OWNER));
                // The listing is also reported as gone when it was already unavailable, so stale
                // views catch up.
                case NOT_AVAILABLE -> { listener.listingUnavailable(listingId);
                    finish(result, Outcome.of(Outcome.Code.NOT_AVAILABLE)); }
                default -> { }
            }
        });
        return result;
    }

    // --- expiration and prohibited items --------------------------------------------------------

    /** Expires up to 200 overdue listings per call. */
    public void expireDue() {
        // Sweeps while OPEN or PAUSED; only STARTING skips it, because start expires overdue
        // listings itself.
        if (status == Status.STARTING) return;
        // Capped at 200 per sweep, so a large backlog is spread over several calls.
        db(() -> store.expireDue(now(), 200), (expired, err) -> {
            if (err != null) {
                logger.log(Level.WARNING, "Expiration sweep failed", err);
                return;
            }
            // Each expired listing is first reported gone, then reported as expired.
            for (Listing l : expired) {
                listener.listingUnavailable(l.id());
                listener.listingExpired(l);
            }
        });
    }

    /**
     * Takes down those of the given listings whose items are now prohibited, returning them to their
     * sellers' Collection. Completes with the listings actually taken down.
     */
    public CompletableFuture<List<Listing>> returnProhibited(Collection<Listing> candidates) {
        // Read once, so the whole batch is judged by the same rule.
        Predicate<ItemPayload> prohibited = rules.get().itemProhibited();
        // Filtered in memory first, so only listings whose items are prohibited reach the store.
        return returnProhibitedIds(candidates.stream()
                .filter(l -> prohibited.test(l.item()))
                .map(Listing::id).toList());
    }

    private CompletableFuture<List<Listing>> returnProhibitedIds(List<Long> ids) {
        CompletableFuture<List<Listing>> result = new CompletableFuture<>();
        // An empty batch completes at once without a database task.
        if (ids.isEmpty()) {
            result.complete(List.of());
            return result;
        }
        long now = now();
        db(() -> store.returnProhibited(ids, now), (returned, err) -> {
            if (err != null) {
                logger.log(Level.WARNING, "Could not take down " + ids.size()
                        + " listing(s) of prohibited items. They still can't be bought; this is retried after the next restart or /ahadmin reload.", err);
                // The failure goes to the caller too, after it is logged.
                result.completeExceptionally(err);
                return;
            }
            // Only the listings the store actually took down are announced, and the future
            // completes with them.
            for (Listing l : returned) {
                listener.listingUnavailable(l.id());
                listener.listingReturnedProhibited(l);
            }
            if (!returned.isEmpty()) {
                logger.info("Took down " + returned.size()
                        + " listing(s) of items that are now prohibited; they were returned to their sellers' Collection.");
            }
            result.complete(returned);
        });
        return result;
    }

    /** Announces a listing, or takes it down instead if its item is prohibited. */
    private void published(Listing listing) {
        // The last gate before a listing is announced, used both after activation and after an
        // aborted purchase.
        if (rules.get().itemProhibited().test(listing.item())) {
            returnProhibitedIds(List.of(listing.id()));
        } else {
            listener.listingAvailable(listing);
        }
    }

    // --- claim ----------------------------------------------------------------------------------

    public CompletableFuture<Outcome> claim(UUID owner, long entryId, ItemPayload snapshot) {
        CompletableFuture<Outcome> result = begin(owner);
        if (result.isDone()) return result;
        // Checked after begin, so a closed market still frees the busy mark once this future
        // completes.
        if (status != Status.OPEN) return finish(result, Outcome.of(Outcome.Code.MARKET_CLOSED));
        // A quick check on the caller's snapshot, done before anything is written; deliverClaim
        // checks the stored item again.
        Outcome early = fitOutcome(players.canFit(owner, snapshot));
        if (early != null) return finish(result, early);
        // Token for this claim attempt; release, finish and recovery all pass it back to the store
        // with the entry id.
        String claimOp = UUID.randomUUID().toString();
        dbFor(owner, () -> store.beginClaim(entryId, owner, claimOp, now()), (begun, err) -> {
            if (err != null) {
                logger.log(Level.WARNING, "Could not begin claim of entry #" + entryId, err);
                finish(result, Outcome.of(Outcome.Code.ERROR));
                return;
            }
            // An empty result means the store did not begin this claim, so the player hears
            // NOT_AVAILABLE.
            if (begun.isEmpty()) {
                finish(result, Outcome.of(Outcome.Code.NOT_AVAILABLE));
                return;
            }
            deliverClaim(begun.get(), claimOp, result);
        });
        return result;
    }

    /**
     * Gives a claimed Collection entry to its owner. If that is not possible now, the claim is released;
     * if giving fails unexpectedly, a recovery case is opened.
     */
    private void deliverClaim(CollectionEntry entry, String claimOp, CompletableFuture<Outcome> result) {
        // Taken from the stored entry, not from the caller's arguments.
        UUID owner = entry.ownerId();
        // Checked again: the market or the player's inventory may have changed since the claim began.
        Outcome notNow = status != Status.OPEN ? Outcome.of(Outcome.Code.MARKET_CLOSED)
                : fitOutcome(players.canFit(owner, entry.item()));
        // The claim is released and the answer waits for that write; a failed release is logged
        // and the answer is still sent.
        if (notNow != null) {
            dbFor(owner, () -> store.releaseClaim(entry.id(), claimOp, now()), (ok, err) -> {
                if (err != null) logger.log(Level.SEVERE,
                        "Could not release claim of entry #" + entry.id() + "; it will be quarantined on next start", err);
                finish(result, notNow);
            });
            return;
        }
        ItemPayload leftover;
        // Returns the part that did not fit, or null when the whole item went in.
        try { leftover = players.give(owner, entry.item()); }
        catch (Throwable t) {
            logger.log(Level.SEVERE, "Giving Collection entry #" + entry.id() + " threw", t);
            CaseDraft draft = new CaseDraft(States.CaseType.COLLECTION_CLAIM, "COLLECTION_CLAIM:" + entry.id(),
                    null, null, entry.id(), owner, entry.ownerName(),
                    "Giving Collection entry #" + entry.id() + " to " + entry.ownerName() + " failed unexpectedly.",
                    Evidence.of("Entry", "#" + entry.id(), "Owner", entry.ownerName() + " (" + owner + ")",
                            "Item", entry.item().amount() + "x " + entry.item().name(),
                            "Error", t.toString(),
                            "Unknown", "Whether the item reached the player's inventory.",
                            "Check", "The player's inventory for this exact item."));
            // The entry goes to recovery under this claim's token, with the write retried.
            dbFor(owner, persistent(() -> store.claimToRecovery(entry.id(), claimOp, draft, now())),
                  (caseId, err) -> {
                      caseRecorded(caseId, draft, err);
                      finish(result, Outcome.of(Outcome.Code.DELIVERY_UNCERTAIN));
                  });
            return;
        }
        // Saved before recording the claim, once the item is in the inventory.
        saveIfConfigured(owner);
        // finishClaim returns nothing, so the work returns TRUE to fit Callable.
        dbFor(owner, persistent(() -> { store.finishClaim(entry.id(), claimOp, leftover, now()); return Boolean.TRUE; }),
              (ok, err) -> {
                  if (err != null) {
                      logger.log(Level.SEVERE, "Collection entry #" + entry.id() + " was given to "
                              + entry.ownerName() + " but recording it failed. It will be quarantined on next start.", err);
                      pause("Could not record Collection claim #" + entry.id());
                      finish(result, Outcome.of(Outcome.Code.SAVE_FAILED_AFTER_TRANSFER));
                      return;
                  }
                  finish(result, Outcome.of(
                          leftover == null ? Outcome.Code.CLAIMED : Outcome.Code.CLAIMED_PARTLY));
              });
    }

    /** Turns a {@link PlayerGateway.Fit} into an outcome; {@code null} when the item fits. */
    private static Outcome fitOutcome(PlayerGateway.Fit fit) {
        // Shared by both claim checks; FITS is the only value that gives null.
        return switch (fit) {
            case FITS -> null;
            case NO_ROOM -> Outcome.of(Outcome.Code.INVENTORY_FULL);
            case OFFLINE -> Outcome.of(Outcome.Code.OFFLINE);
            case UNREADABLE -> Outcome.of(Outcome.Code.ITEM_UNREADABLE);
        };
    }

    // --- administration -------------------------------------------------------------------------

    /** Removes a listing on behalf of an admin. */
    public CompletableFuture<MarketStore.CloseResult> adminRemove(long listingId, UUID actorId, String actorName,
                                                                  String reason) {
        // Not gated by market status or the busy set, and answered with the store's close result,
        // whatever that is.
        CompletableFuture<MarketStore.CloseResult> result = new CompletableFuture<>();
        db(() -> store.adminRemove(listingId, actorId, actorName, reason, now()), (close, err) -> {
            if (err != null) { result.completeExceptionally(err); return; }
            // Reported to the listener after any successful write, whichever close result the
            // store gave.
            listener.listingUnavailable(listingId);
            result.complete(close);
        });
        return result;
    }

    /** Confiscates a listing on behalf of an admin. */
    public CompletableFuture<MarketStore.CloseResult> adminConfiscate(long listingId, UUID actorId, String actorName,
                                                                      String reason) {
        CompletableFuture<MarketStore.CloseResult> result = new CompletableFuture<>();
        db(() -> store.confiscate(listingId, actorId, actorName, reason, now()), (close, err) -> {
            if (err != null) { result.completeExceptionally(err); return; }
            listener.listingUnavailable(listingId);
            result.complete(close);
        });
        return result;
    }

    /** Quarantines a listing whose item data this server cannot read, opening a recovery case. */
    public void quarantineUnreadable(Listing listing, String error) {
        // The evidence names the Minecraft version recorded with the item, to show which server
        // wrote the unreadable data.
        CaseDraft draft = new CaseDraft(States.CaseType.ITEM_UNREADABLE, "ITEM_UNREADABLE:" + listing.id(),
                listing.id(), null, null, listing.sellerId(), listing.sellerName(),
                "Listing #" + listing.id() + " contains item data this server cannot read.",
                Evidence.of("Listing", "#" + listing.id(), "Seller",
                        listing.sellerName() + " (" + listing.sellerId() + ")",
                        "Item", listing.item().amount() + "x " + listing.item().name()
                                + " (" + listing.item().material() + ")",
                        "Written by Minecraft", listing.item().mcVersion(),
                        "Error", error,
                        "Note", "The stored bytes are kept unchanged. Nothing was deleted."));
        // A single attempt, not wrapped in persistent.
        db(() -> store.quarantineUnreadable(listing.id(), draft, now()), (caseId, err) -> {
            // A negative id means no new case was recorded, so nothing is reported.
            if (caseId == null || caseId >= 0) caseRecorded(caseId, draft, err);
        });
    }

    // --- shared plumbing ------------------------------------------------------------------------

    private CompletableFuture<Outcome> begin(UUID player) {
        // Every player-facing operation starts here, and its future is the one finish completes
        // later.
        CompletableFuture<Outcome> result = new CompletableFuture<>();
        // A busy player gets a future already complete with BUSY, with no removal attached, so the
        // running operation keeps its mark.
        if (!busy.add(player)) {
            result.complete(Outcome.of(Outcome.Code.BUSY));
            return result;
        }
        // The player is free again once the operation completes.
        result.whenComplete((o, e) -> busy.remove(player));
        // Callers test isDone on the returned future to catch the BUSY case.
        return result;
    }

    /**
     * Returns the same future, so call sites can end with return finish(...).
     */
    private static CompletableFuture<Outcome> finish(CompletableFuture<Outcome> result, Outcome outcome) {
        result.complete(outcome);
        return result;
    }

    /**
     * Logs an opened recovery case and tells the listener. If the case could not be recorded, its full
     * text goes to the log and the market is paused.
     */
    private void caseRecorded(Long caseId, CaseDraft draft, Throwable error) {
        // An unrecorded case leaves its details only in this log, so the market pauses to stop
        // more unrecorded outcomes from piling up.
        if (error != null) {
            logger.log(Level.SEVERE, "Could not record recovery case: " + draft.summary() + "\n" + draft.evidence(), error);
            pause("Could not record a recovery case");
            return;
        }
        // Reported to the listener only after the store returned a case id.
        logger.warning("Recovery case #" + caseId + " opened: " + draft.summary());
        listener.recoveryCaseOpened(caseId, draft.summary());
    }

    private void saveIfConfigured(UUID player) {
        // Turned off by rule, in which case nothing is saved.
        if (!rules.get().saveDataAfterTransfer()) return;
        // A failed save is only logged, because the transfer has already happened and must still
        // be recorded.
        try { players.saveData(player); }
        catch (Throwable t) { logger.log(Level.WARNING, "Saving player data failed for " + player, t); }
    }

    private EconomyResult safeWithdraw(UUID player, long minor) {
        // Any Throwable becomes AMBIGUOUS with no balances, since the gateway may have moved money
        // before it threw.
        try { return economy.withdraw(player, minor); }
        catch (Throwable t) { return EconomyResult.ambiguous("gateway threw " + t, null, null); }
    }

    private EconomyResult safeDeposit(UUID player, long minor) {
        // Handled the same way as safeWithdraw, so a throwing deposit is never repeated
        // automatically as a refusal would be.
        try { return economy.deposit(player, minor); }
        catch (Throwable t) { return EconomyResult.ambiguous("gateway threw " + t, null, null); }
    }

    private <T> void db(Callable<T> work, BiConsumer<T, Throwable> then) {
        // Passes no player to the runner; dbFor passes one.
        runner.dbThen(null, work, then);
    }

    private <T> void dbFor(UUID player, Callable<T> work, BiConsumer<T, Throwable> then) {
        // Passes the player to TaskRunner.dbThen, for work done on that player's behalf.
        runner.dbThen(player, work, then);
    }

    /**
     * Tries a write up to {@link #PERSIST_ATTEMPTS} times in all on {@link SQLException}, waiting a
     * little longer after each failure.
     */
    private static <T> Callable<T> persistent(Callable<T> work) {
        // Wraps the work without running it; each call of the returned Callable starts a fresh set
        // of attempts.
        return () -> {
            SQLException last = null;
            for (int attempt = 1; attempt <= PERSIST_ATTEMPTS; attempt++) {
                // Only SQLException is retried. Any other exception leaves at once, with no
                // further attempt.
                try { return work.call(); }
                catch (SQLException e) {
                    last = e;
                    // Waits 250 ms after the first failure, 500 after the second and 750 after the
                    // third, 1.5 seconds in all before the rethrow.
                    Thread.sleep(250L * attempt);
                }
            }
            // After PERSIST_ATTEMPTS failures, the last SQLException reaches the callback as its
            // error.
            throw last;
        };
    }
}
