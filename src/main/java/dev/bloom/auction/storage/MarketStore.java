/*
 * Stores the auction market's state in relational tables (listings, purchases, Collection entries,
 * recovery cases, audit log, webhook outbox, blocked players, preferences and meta) and moves rows
 * through their state machines. Most state changes are UPDATEs whose WHERE names the expected
 * current state, and the returned row count decides success, so two callers racing on one row
 * cannot both move it. A sale runs insertPendingListing, activateListing, reserve, markCharging,
 * completeBuyerSide, claimPayout, then completePayout or releasePayout, with abortPurchase and the
 * recovery methods as exits. Collection claims run beginClaim, then finishClaim, releaseClaim or
 * claimToRecovery, and startupRecovery settles rows left mid-flight by a stop. Methods that take a
 * Connection join the caller's transaction, while the rest open their own or read on the shared
 * connection.
 */
package dev.bloom.auction.storage;

import dev.bloom.auction.domain.BuyQuote;
import dev.bloom.auction.domain.CollectionEntry;
import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.domain.Purchase;
import dev.bloom.auction.domain.RecoveryCase;
import dev.bloom.auction.domain.SellQuote;
import dev.bloom.auction.domain.States;
import dev.bloom.auction.domain.States.CaseStatus;
import dev.bloom.auction.domain.States.CaseType;
import dev.bloom.auction.domain.States.Channel;
import dev.bloom.auction.domain.States.CollectionReason;
import dev.bloom.auction.domain.States.CollectionState;
import dev.bloom.auction.domain.States.ListingState;
import dev.bloom.auction.domain.States.PurchaseState;
import dev.bloom.auction.money.FeeMath;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Every SQL statement Bloom runs, grouped by the flow that uses it.
 *
 * <p>A method either opens its own transaction, or accepts the
 * {@code Connection} of an outer {@link Database#transaction} so several reads
 * and writes can commit or roll back together.
 */
public class MarketStore {

    /**
     * Column order is a contract with readListings and readItem, which read by position: id is 1,
     * state 5, the seven item columns 6 to 12, price 13, fee 14, tax_bp 15, created_at 16,
     * expires_at 17. Inserting or reordering a column here shifts every index after it.
     */
    private static final String LISTING_COLUMNS =
            "id, quote_id, seller_uuid, seller_name, state, item_data, item_format, item_hash,"
                    + " item_mc_version, material, amount, item_name, price_minor, fee_minor,"
                    + " tax_bp, created_at, expires_at";

    /**
     * Read by position in readPurchase: item columns occupy 8 to 14, price 15, tax 16, proceeds
     * 17, state 18, created 19, updated 20, completed_at 21 (checked with wasNull),
     * payout_attempts 22 and last_error 23.
     */
    private static final String PURCHASE_COLUMNS =
            "id, listing_id, channel, buyer_uuid, buyer_name, seller_uuid, seller_name, item_data,"
                    + " item_format, item_hash, item_mc_version, material, amount, item_name,"
                    + " price_minor, tax_minor, proceeds_minor, state, created_at, updated_at,"
                    + " completed_at, payout_attempts, last_error";

    /**
     * Read by position in readEntry: the item starts at column 4, reason is 11, source_listing_id
     * 12, source_purchase_id 13, state 14 and created_at 15; claim_op and parent_entry_id are
     * written but not selected here.
     */
    private static final String COLLECTION_COLUMNS =
            "id, owner_uuid, owner_name, item_data, item_format, item_hash, item_mc_version, material,"
                    + " amount, item_name, reason, source_listing_id, source_purchase_id, state, created_at";

    /**
     * Read by position in readCase; resolved_by_uuid is written by the resolve methods but not
     * part of this list, so RecoveryCase only carries the resolver's name.
     */
    private static final String CASE_COLUMNS =
            "id, type, status, listing_id, purchase_id, collection_id, subject_uuid, subject_name,"
                    + " summary, evidence, created_at, resolution_action, resolution_reason,"
                    + " resolution_result, resolved_by_name, resolved_at";

    /**
     * Supplies both the shared connection used by plain reads and the transaction runner used by
     * every multi-step write.
     */
    private final Database db;

    private static final String HISTORY_VISIBLE = "buyer_completed_at IS NOT NULL AND state <> 'ABORTED'";

    public MarketStore(Database db) {
        this.db = db;
    }

    /**
     * Exposes the Database so callers can open an outer transaction and pass its Connection into
     * the methods here that accept one.
     */
    public Database database() {
        return db;
    }

    // ---- metadata ---------------------------------------------------------

    public Optional<String> meta(String key) throws SQLException {
        // Runs on the shared connection outside any transaction; a key with no row yields an empty
        // Optional.
        try (PreparedStatement ps = db.connection().prepareStatement("SELECT value FROM meta WHERE key = ?")) {
            ps.setString(1, key);
            try (var rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
            }
        }
    }

    public void setMeta(String key, String value) throws SQLException {
        // Upsert: a new key is inserted, an existing key has its value replaced by the incoming
        // one (excluded.value), so calling it twice with the same key leaves one row.
        try (PreparedStatement ps = db.connection().prepareStatement(
                "INSERT INTO meta (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        }
    }

    /** Records the money scale on first start and refuses a different one afterwards. */
    public void ensureMoneyScale(int scale) throws SQLException {
        // The first start finds no row and stores the configured scale; later starts compare
        // against it. Example: stored "2", configured 3, so IncompatibleScaleException(2, 3) is
        // thrown; stored "2", configured 2, so nothing happens. A stored value that is not an
        // integer makes Integer.parseInt throw NumberFormatException.
        Optional<String> stored = meta("money_scale");
        if (stored.isEmpty()) {
            setMeta("money_scale", Integer.toString(scale));
            return;
        }
        int existing = Integer.parseInt(stored.get());
        if (existing != scale) {
            throw new IncompatibleScaleException(existing, scale);
        }
    }

    /** config.yml disagrees with the data on disk, so prices would be misread. */
    public static final class IncompatibleScaleException extends SQLException {
        /**
         * Extends SQLException so it travels through the same throws clauses as storage errors;
         * with stored 2 and configured 3 the message tells the operator to set decimal-places back
         * to 2.
         */
        public IncompatibleScaleException(int stored, int configured) {
            super("config.yml currency.decimal-places is " + configured + " but the database was created with "
                    + stored + ". Stored prices would be misread, so Bloom refuses to start."
                    + " Set decimal-places back to " + stored + ".");
        }
    }

    // ---- listing creation: ESCROW_PENDING -> (ACTIVE | VOID) -------------

    public enum InsertStatus { OK, LIMIT_REACHED, DUPLICATE_QUOTE }

    /**
     * On OK, listingId is the generated key and openCount is the count taken before this insert,
     * so the seller now has openCount + 1 open listings; on LIMIT_REACHED the id is -1 and the
     * count is the one that hit the limit; on DUPLICATE_QUOTE both are -1.
     */
    public record InsertResult(InsertStatus status, long listingId, int openCount) { }

    /**
     * Enforces the open-listing limit and the quote's idempotency in the same
     * transaction as the insert, so two concurrent listings cannot both pass a
     * count taken a moment earlier.
     */
    public InsertResult insertPendingListing(SellQuote q, int limit, long now) throws SQLException {
        // The duplicate check, the count and the insert share one transaction, so a concurrent
        // insert for the same seller cannot slip between the count and the write.
        return db.transaction(c -> {
            // Idempotency first: a duplicate quote must not fall through and be
            // rejected by the open-listing limit, or the player sees the wrong
            // reason for the same double-click.
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM listings WHERE quote_id = ?")) {
                ps.setString(1, q.quoteId().toString());
                try (var rs = ps.executeQuery()) {
                    if (rs.next()) return new InsertResult(InsertStatus.DUPLICATE_QUOTE, -1, -1);
                }
            }
            // Counted on the transaction's connection c, not the shared one, so the count is the
            // one the insert is judged against.
            int open = openListingCount(c, q.sellerId());
            // A negative limit disables the cap. Example: limit 5 with 5 open returns
            // LIMIT_REACHED; limit 5 with 4 open proceeds; limit -1 always proceeds.
            if (limit >= 0 && open >= limit) {
                return new InsertResult(InsertStatus.LIMIT_REACHED, -1, open);
            }
            // Seventeen placeholders bound in column order: quote, seller id and name, state, the
            // seven item columns via bindItem, price, fee, tax basis points, created_at,
            // expires_at and updated_at; RETURN_GENERATED_KEYS lets the new id be read back.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO listings (quote_id, seller_uuid, seller_name, state, item_data, item_format,"
                            + " item_hash, item_mc_version, material, amount, item_name, price_minor, fee_minor,"
                            + " tax_bp, created_at, expires_at, updated_at)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                int i = 1;
                ps.setString(i++, q.quoteId().toString());
                ps.setString(i++, q.sellerId().toString());
                ps.setString(i++, q.sellerName());
                ps.setString(i++, States.ListingState.ESCROW_PENDING.name());
                // bindItem fills seven consecutive slots and returns the next free index, here 5
                // in and 12 out, so the price lands on placeholder 12.
                i = bindItem(ps, i, q.item());
                ps.setLong(i++, q.priceMinor());
                ps.setLong(i++, q.feeMinor());
                ps.setInt(i++, q.taxBasisPoints());
                // The expiry clock starts once the listing is confirmed, not now,
                // but the row needs a value; it is rewritten on activation.
                ps.setLong(i++, now);
                // Provisional expiry, for example now 1,000 and a one-day duration of 86,400,000
                // gives 86,401,000; activateListing replaces both timestamps when the listing goes
                // ACTIVE.
                ps.setLong(i++, now + q.durationMillis());
                ps.setLong(i, now);
                ps.executeUpdate();
                try (var rs = ps.getGeneratedKeys()) {
                    // The insert just succeeded on this statement, so exactly one generated key is
                    // expected.
                    rs.next();
                    return new InsertResult(InsertStatus.OK, rs.getLong(1), open);
                }
            }
        });
    }

    public int openListingCount(UUID seller) throws SQLException {
        // Counts on the shared connection outside a transaction, so the value can be overtaken by
        // a concurrent insert; only the count inside insertPendingListing gates the limit.
        return openListingCount(db.connection(), seller);
    }

    private int openListingCount(Connection c, UUID seller) throws SQLException {
        // ESCROW_PENDING, ACTIVE, RESERVED and QUARANTINED all occupy a slot, so a quarantined
        // listing keeps counting against the seller until a case moves it; terminal states such as
        // SOLD, CANCELLED, EXPIRED, REMOVED, CONFISCATED and VOID do not.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM listings WHERE seller_uuid = ? AND state IN ('ESCROW_PENDING','ACTIVE','RESERVED','QUARANTINED')")) {
            ps.setString(1, seller.toString());
            try (var rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** ESCROW_PENDING -> ACTIVE, restarting the listing's clock. */
    public Listing activateListing(long listingId, long now, long durationMillis) throws SQLException {
        return db.transaction(c -> {
            // Both created_at and expires_at restart at now, so the full duration runs from
            // confirmation. Example: now 5,000 and duration 10,000 gives expires_at 15,000. The
            // state predicate means a row already voided or quarantined is left alone.
            int rows = update(c,
                    "UPDATE listings SET state = 'ACTIVE', created_at = ?, expires_at = ?, updated_at = ?"
                            + " WHERE id = ? AND state = 'ESCROW_PENDING'",
                    now, now + durationMillis, now, listingId);
            if (rows != 1) {
                // Someone else moved it; the caller must not claim success.
                throw new IllegalStateException("Listing " + listingId + " was not ESCROW_PENDING");
            }
            // The row was updated a moment ago in this same transaction, so the read-back on c
            // sees it and the returned Listing shows ACTIVE with the new times.
            return findListing(c, listingId).orElseThrow();
        });
    }

    /** ESCROW_PENDING -> VOID. */
    public boolean voidPendingListing(long listingId, String note, long now) throws SQLException {
        // Returns true only when this call moved the row; false means it was no longer
        // ESCROW_PENDING and nothing was written.
        return db.transaction(c -> update(c,
                "UPDATE listings SET state = 'VOID', close_note = ?, closed_at = ?, updated_at = ?"
                        + " WHERE id = ? AND state = 'ESCROW_PENDING'", note, now, now, listingId) == 1);
    }

    /** ESCROW_PENDING -> VOID *and* open a recovery case, in one transaction. */
    public long voidPendingWithCase(long listingId, String note, CaseDraft draft, long now) throws SQLException {
        return db.transaction(c -> {
            // The void and the case insert commit together; the return value is the case id from
            // insertCase, which is the existing unresolved case when the draft's dedupe key is
            // already open.
            update(c, "UPDATE listings SET state = 'VOID', close_note = ?, closed_at = ?, updated_at = ?"
                    + " WHERE id = ? AND state = 'ESCROW_PENDING'", note, now, now, listingId);
            return insertCase(c, draft, now);
        });
    }

    /**
     * ESCROW_PENDING -> QUARANTINED *and* open a recovery case, in one
     * transaction, so a quarantined listing never exists without its case.
     */
    public long quarantinePendingWithCase(long listingId, CaseDraft draft, long now) throws SQLException {
        return db.transaction(c -> {
            // Same shape as voidPendingWithCase but the listing stays counted as open, since
            // QUARANTINED is one of the states openListingCount includes.
            update(c, "UPDATE listings SET state = 'QUARANTINED', updated_at = ?"
                    + " WHERE id = ? AND state = 'ESCROW_PENDING'", now, listingId);
            return insertCase(c, draft, now);
        });
    }

    /**
     * ACTIVE -> QUARANTINED *and* open a recovery case, in one transaction.
     * Returns -1 without opening a case if the listing was no longer ACTIVE.
     */
    public long quarantineUnreadable(long listingId, CaseDraft draft, long now) throws SQLException {
        return db.transaction(c -> {
            // Only when this call actually moved the row from ACTIVE does a case get opened; a
            // listing reserved, sold or closed meanwhile gives -1 and no case.
            int rows = update(c, "UPDATE listings SET state = 'QUARANTINED', updated_at = ?"
                    + " WHERE id = ? AND state = 'ACTIVE'", now, listingId);
            return rows == 1 ? insertCase(c, draft, now) : -1L;
        });
    }

    // ---- listing reads and the authoritative purchase --------------------

    public List<Listing> loadActiveListings() throws SQLException {
        // Reads on the shared connection with no limit, oldest id first; RESERVED listings are
        // excluded here, unlike activeListings.
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT " + LISTING_COLUMNS + " FROM listings WHERE state = 'ACTIVE' ORDER BY id")) {
            return readListings(ps);
        }
    }

    public Optional<Listing> findListing(long id) throws SQLException {
        // Uses the shared connection; code already inside a transaction calls the Connection
        // overload or findListingTx so it sees that transaction's own writes.
        return findListing(db.connection(), id);
    }

    private Optional<Listing> findListing(Connection c, long id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + LISTING_COLUMNS + " FROM listings WHERE id = ?")) {
            ps.setLong(1, id);
            List<Listing> rows = readListings(ps);
            // The query is by id, so the first row, if any, is the listing.
            return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
        }
    }

    public List<Listing> activeListings(UUID seller, int limit, int offset) throws SQLException {
        // RESERVED is included so a listing mid-purchase stays on the browse page; a null seller
        // lists every seller. Placeholder numbers shift with the filter: with no seller, limit is
        // 1 and offset 2; with a seller, seller is 1, limit 2, offset 3.
        String where = "state IN ('ACTIVE','RESERVED')" + (seller != null ? " AND seller_uuid = ?" : "");
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT " + LISTING_COLUMNS + " FROM listings WHERE " + where
                        + " ORDER BY id DESC LIMIT ? OFFSET ?")) {
            int i = 1;
            if (seller != null) ps.setString(i++, seller.toString());
            ps.setInt(i++, limit);
            ps.setInt(i, offset);
            return readListings(ps);
        }
    }

    /**
     * OK means the listing is now RESERVED for the given purchase id; QUOTE_CHANGED means the row
     * no longer matches what the buyer was shown.
     */
    public enum ReserveStatus { OK, NOT_AVAILABLE, QUOTE_CHANGED, OWN_LISTING }

    /**
     * listing is null when the id did not exist or a unique-key failure ended the attempt;
     * purchase is set only for OK.
     */
    public record ReserveResult(ReserveStatus status, Listing listing, Purchase purchase) { }

    /**
     * Validate a buy quote against the row, reserve it, and record the purchase —
     * atomically. The reservation UPDATE carries its own predicate so the whole
     * method is safe without an outer lock.
     */
    public ReserveResult reserve(BuyQuote q, String purchaseId, Channel channel, long now, long granularity)
            throws SQLException {
        try {
            return db.transaction(c -> {
                Optional<Listing> found = findListing(c, q.listingId());
                // Rejects missing, non-ACTIVE and expired rows. The boundary matches the expiry
                // sweep: expiresAt 5,000 with now 5,000 counts as expired, with now 4,999 it is
                // still buyable.
                if (found.isEmpty() || found.get().state() != States.ListingState.ACTIVE
                        || found.get().expiresAt() <= now) {
                    return new ReserveResult(ReserveStatus.NOT_AVAILABLE, found.orElse(null), null);
                }
                Listing listing = found.get();
                // Checked before the quote comparison, so a seller clicking their own listing gets
                // OWN_LISTING even if the quote is stale.
                if (listing.sellerId().equals(q.buyerId())) {
                    return new ReserveResult(ReserveStatus.OWN_LISTING, listing, null);
                }
                // Price, item hash and seller must all equal the quote; any difference returns the
                // current listing so the caller can show what changed instead of charging a
                // different amount or item.
                if (listing.priceMinor() != q.priceMinor()
                        || !listing.item().hash().equals(q.itemHash())
                        || !listing.sellerId().equals(q.sellerId())) {
                    return new ReserveResult(ReserveStatus.QUOTE_CHANGED, listing, null);
                }

                // Re-checks ACTIVE and expiry in the WHERE itself, so the reservation cannot land
                // on a row that changed after the read above; reserved_by ties the listing to this
                // purchase id, which abortPurchase, completeBuyerSide and the startup orphan sweep
                // all match on.
                int rows = update(c,
                        "UPDATE listings SET state = 'RESERVED', reserved_by = ?, updated_at = ?"
                                + " WHERE id = ? AND state = 'ACTIVE' AND expires_at > ?",
                        purchaseId, now, listing.id(), now);
                if (rows != 1) {
                    return new ReserveResult(ReserveStatus.NOT_AVAILABLE, listing, null);
                }

                // Tax comes from FeeMath.salesTax and the seller's proceeds are price minus tax,
                // fixed at reservation time. Example: price 1,000 with tax 50 stores proceeds 950.
                long tax = FeeMath.salesTax(listing.priceMinor(), listing.taxBasisPoints(), granularity);
                // Twenty placeholders; the item columns are copied from the listing row, not the
                // quote, so the purchase records exactly what was listed.
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO purchases (id, listing_id, channel, buyer_uuid, buyer_name, seller_uuid,"
                                + " seller_name, item_data, item_format, item_hash, item_mc_version, material,"
                                + " amount, item_name, price_minor, tax_minor, proceeds_minor, state,"
                                + " created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    int i = 1;
                    ps.setString(i++, purchaseId);
                    ps.setLong(i++, listing.id());
                    ps.setString(i++, channel.name());
                    ps.setString(i++, q.buyerId().toString());
                    ps.setString(i++, q.buyerName());
                    ps.setString(i++, listing.sellerId().toString());
                    ps.setString(i++, listing.sellerName());
                    i = bindItem(ps, i, listing.item());
                    ps.setLong(i++, listing.priceMinor());
                    ps.setLong(i++, tax);
                    ps.setLong(i++, listing.priceMinor() - tax);
                    ps.setString(i++, States.PurchaseState.RESERVED.name());
                    ps.setLong(i++, now);
                    ps.setLong(i, now);
                    ps.executeUpdate();
                }
                // Read back on c so the returned Purchase reflects the stored defaults as well as
                // the values bound above.
                return new ReserveResult(ReserveStatus.OK, listing, findPurchase(c, purchaseId).orElseThrow());
            });
        } catch (SQLException e) {
            // A unique-constraint failure means the listing was taken meanwhile;
            // that is a normal outcome, not a fault.
            if (isUniqueViolation(e)) return new ReserveResult(ReserveStatus.NOT_AVAILABLE, null, null);
            // Any other SQL failure propagates to the caller unchanged.
            throw e;
        }
    }

    /** RESERVED -> CHARGING: the caller is about to charge the buyer. */
    public boolean markCharging(String purchaseId, long now) throws SQLException {
        // Returns false when the purchase is no longer RESERVED, for example after abortPurchase
        // or startupRecovery aborted it; the caller must then not charge.
        return db.transaction(c -> update(c,
                "UPDATE purchases SET state = 'CHARGING', updated_at = ? WHERE id = ? AND state = 'RESERVED'",
                now, purchaseId) == 1);
    }

    /**
     * RESERVED or CHARGING -> ABORTED, and the listing reserved by this purchase
     * back to ACTIVE, in one transaction.
     */
    public Optional<Listing> abortPurchase(String purchaseId, String note, long now) throws SQLException {
        return db.transaction(c -> {
            // Empty when the purchase id is unknown.
            Optional<Purchase> p = findPurchase(c, purchaseId);
            if (p.isEmpty()) return Optional.empty();
            // Only RESERVED or CHARGING can be aborted; a purchase already past the charge returns
            // empty and nothing changes.
            int rows = update(c,
                    "UPDATE purchases SET state = 'ABORTED', last_error = ?, updated_at = ?"
                            + " WHERE id = ? AND state IN ('RESERVED','CHARGING')",
                    note, now, purchaseId);
            if (rows != 1) return Optional.empty();
            // Frees the listing only if it is still RESERVED by this very purchase, so a listing
            // that has since been reserved by someone else or closed is not touched; the row count
            // is not needed because the purchase abort stands either way.
            update(c,
                    "UPDATE listings SET state = 'ACTIVE', reserved_by = NULL, updated_at = ?"
                            + " WHERE id = ? AND state = 'RESERVED' AND reserved_by = ?",
                    now, p.get().listingId(), purchaseId);
            // Returns the listing's current row, which is ACTIVE again when the release above
            // matched.
            return findListing(c, p.get().listingId());
        });
    }

    /**
     * CHARGING -> PAYOUT_READY: the buyer has been charged. The listing becomes
     * SOLD here, in the same transaction.
     *
     * @param leftover whatever did not fit in the buyer's inventory; it enters
     *                 Collection in this same transaction
     */
    public Purchase completeBuyerSide(String purchaseId, ItemPayload leftover,
                                      Double balanceBefore, Double balanceAfter, long now) throws SQLException {
        return db.transaction(c -> {
            // An unknown purchase id throws NoSuchElementException here, before anything is
            // written.
            Purchase p = findPurchase(c, purchaseId).orElseThrow();
            // next_payout_at is set to now so claimPayout and duePayouts can pick the payout up at
            // once; the balances are nullable Doubles and a null binds as SQL NULL through update.
            int rows = update(c,
                    "UPDATE purchases SET state = 'PAYOUT_READY', buyer_completed_at = ?, next_payout_at = ?,"
                            + " buyer_balance_before = ?, buyer_balance_after = ?, updated_at = ?"
                            + " WHERE id = ? AND state = 'CHARGING'",
                    now, now, balanceBefore, balanceAfter, now, purchaseId);
            // Throwing here, and below, aborts the transaction lambda so the SOLD change and the
            // leftover entry are not written either.
            if (rows != 1) {
                throw new IllegalStateException("Purchase " + purchaseId + " was not CHARGING");
            }
            // The listing becomes SOLD only if it is still RESERVED by this purchase; a mismatch
            // means the buyer was charged for a listing this purchase no longer holds, so the
            // method refuses to report success.
            int listingRows = update(c,
                    "UPDATE listings SET state = 'SOLD', closed_at = ?, updated_at = ?"
                            + " WHERE id = ? AND state = 'RESERVED' AND reserved_by = ?",
                    now, now, p.listingId(), purchaseId);
            if (listingRows != 1) {
                throw new IllegalStateException("Listing " + p.listingId() + " was not reserved by " + purchaseId);
            }
            if (leftover != null) {
                // The overflow entry belongs to the buyer and records both the listing and the
                // purchase as its source, with no parent entry.
                insertCollection(c, p.buyerId(), p.buyerName(), leftover, CollectionReason.PURCHASE_OVERFLOW,
                        p.listingId(), purchaseId, null, now);
            }
            // Returned after the update, so the Purchase shows PAYOUT_READY and the new
            // timestamps.
            return findPurchase(c, purchaseId).orElseThrow();
        });
    }

    /**
     * Moves the purchase from {@code from} to RECOVERY_REQUIRED and opens a
     * recovery case, in one transaction.
     */
    public long purchaseToRecovery(String purchaseId, PurchaseState from, String note, CaseDraft draft, long now)
            throws SQLException {
        return db.transaction(c -> {
            // The purchase moves only if it is still in the caller's from state; the case is
            // opened in the same transaction and its id, or the existing unresolved case's id for
            // the same dedupe key, is returned.
            update(c, "UPDATE purchases SET state = 'RECOVERY_REQUIRED', last_error = ?, updated_at = ?"
                    + " WHERE id = ? AND state = ?", note, now, purchaseId, from.name());
            return insertCase(c, draft, now);
        });
    }

    /**
     * Claim a payout for one attempt. The UPDATE is the claim: only one caller
     * moves the row out of PAYOUT_READY, so the seller is not paid twice.
     */
    public Optional<Purchase> claimPayout(String purchaseId, long now) throws SQLException {
        return db.transaction(c -> {
            // A purchase scheduled for later is not claimable yet. Example: next_payout_at 2,000
            // and now 1,500 returns empty; now 2,000 claims it. A NULL next_payout_at is always
            // due.
            int rows = update(c,
                    "UPDATE purchases SET state = 'PAYOUT_ATTEMPTING', updated_at = ?"
                            + " WHERE id = ? AND state = 'PAYOUT_READY'"
                            + " AND (next_payout_at IS NULL OR next_payout_at <= ?)",
                    now, purchaseId, now);
            // Only the caller whose UPDATE moved the row gets the Purchase back; a second caller
            // sees zero rows and an empty Optional.
            return rows == 1 ? findPurchase(c, purchaseId) : Optional.empty();
        });
    }

    /** A deferred payout: back to PAYOUT_READY until {@code nextAttemptAt}. */
    public void releasePayout(String purchaseId, long nextAttemptAt, String error, boolean countAttempt, long now)
            throws SQLException {
        db.transaction(c -> {
            // countAttempt adds 1 or 0 to payout_attempts, so a deferral that was not a real
            // attempt does not use up the count; a row no longer PAYOUT_ATTEMPTING is left
            // unchanged and nothing is reported.
            update(c,
                    "UPDATE purchases SET state = 'PAYOUT_READY', next_payout_at = ?, last_error = ?,"
                            + " payout_attempts = payout_attempts + ?, updated_at = ?"
                            + " WHERE id = ? AND state = 'PAYOUT_ATTEMPTING'",
                    nextAttemptAt, error, countAttempt ? 1 : 0, now, purchaseId);
            return null;
        });
    }

    /**
     * PAYOUT_ATTEMPTING -> COMPLETED, and enqueue the webhook. Only reachable via
     * {@link #claimPayout}, so the seller is deposited exactly once.
     */
    public Purchase completePayout(String purchaseId, String webhookPayload, long now) throws SQLException {
        return db.transaction(c -> {
            // Clears last_error so a completed purchase does not keep showing an earlier
            // deferral's message.
            int rows = update(c,
                    "UPDATE purchases SET state = 'COMPLETED', completed_at = ?, updated_at = ?, last_error = NULL"
                            + " WHERE id = ? AND state = 'PAYOUT_ATTEMPTING'",
                    now, now, purchaseId);
            if (rows != 1) {
                throw new IllegalStateException("Purchase " + purchaseId + " was not PAYOUT_ATTEMPTING");
            }
            // A null payload skips the outbox; otherwise the event is queued in the same
            // transaction as COMPLETED, so a committed completion always has its webhook row.
            if (webhookPayload != null) {
                insertOutbox(c, purchaseId, webhookPayload, now);
            }
            return findPurchase(c, purchaseId).orElseThrow();
        });
    }

    public List<String> duePayouts(long now, int limit) throws SQLException {
        // Returns ids only; each still has to go through claimPayout, which re-checks state and
        // due time. SQLite sorts NULL first in ascending order, so rows with no next_payout_at
        // come ahead of scheduled ones.
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT id FROM purchases WHERE state = 'PAYOUT_READY'"
                        + " AND (next_payout_at IS NULL OR next_payout_at <= ?) ORDER BY next_payout_at LIMIT ?")) {
            ps.setLong(1, now);
            ps.setInt(2, limit);
            List<String> ids = new ArrayList<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) ids.add(rs.getString(1));
            }
            return ids;
        }
    }

    public Optional<Purchase> findPurchase(String id) throws SQLException {
        // Reads on the shared connection; transactional code uses findPurchaseTx.
        return findPurchase(db.connection(), id);
    }

    private Optional<Purchase> findPurchase(Connection c, String id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + PURCHASE_COLUMNS + " FROM purchases WHERE id = ?")) {
            ps.setString(1, id);
            try (var rs = ps.executeQuery()) {
                // readPurchase decodes the row by column position.
                return rs.next() ? Optional.of(readPurchase(rs)) : Optional.empty();
            }
        }
    }

    // ---- closing a listing ------------------------------------------------

    public enum CloseStatus { OK, NOT_AVAILABLE, NOT_OWNER }

    /**
     * On OK the listing is the row as read before the close, so its state field still says ACTIVE.
     */
    public record CloseResult(CloseStatus status, Listing listing) { }

    /** seller cancels own ACTIVE listing -> ACTIVE to CANCELLED + Collection entry. */
    public CloseResult cancel(long listingId, UUID seller, long now) throws SQLException {
        return db.transaction(c -> {
            Optional<Listing> found = findListing(c, listingId);
            // NOT_AVAILABLE is checked before ownership, so cancelling another player's listing
            // that is already reserved or sold reports NOT_AVAILABLE rather than NOT_OWNER.
            if (found.isEmpty() || found.get().state() != States.ListingState.ACTIVE) {
                return new CloseResult(CloseStatus.NOT_AVAILABLE, found.orElse(null));
            }
            if (!found.get().sellerId().equals(seller)) {
                return new CloseResult(CloseStatus.NOT_OWNER, found.get());
            }
            // Cancelling writes no close note, so close_note becomes NULL.
            return closeToCollection(c, found.get(), States.ListingState.CANCELLED,
                    States.CollectionReason.CANCELLED, null, now);
        });
    }

    /** Expiry sweep: ACTIVE -> EXPIRED + Collection entry, one listing per transaction. */
    public List<Listing> expireDue(long now, int limit) throws SQLException {
        List<Long> ids = new ArrayList<>();
        // Candidate ids are read outside any transaction; each is re-read below because a buyer
        // may reserve it, or the seller cancel it, in between.
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT id FROM listings WHERE state = 'ACTIVE' AND expires_at <= ? ORDER BY expires_at LIMIT ?")) {
            ps.setLong(1, now);
            ps.setInt(2, limit);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) ids.add(rs.getLong(1));
            }
        }
        List<Listing> expired = new ArrayList<>();
        for (long id : ids) {
            // One transaction per listing: each expiry and its Collection entry commit on their
            // own, so listings already expired stay expired if a later one throws.
            CloseResult result = db.transaction(c -> {
                Optional<Listing> found = findListing(c, id);
                // Re-check inside the transaction; a row no longer ACTIVE or no longer past expiry
                // is skipped silently.
                if (found.isEmpty() || found.get().state() != States.ListingState.ACTIVE
                        || found.get().expiresAt() > now) {
                    return new CloseResult(CloseStatus.NOT_AVAILABLE, null);
                }
                return closeToCollection(c, found.get(), States.ListingState.EXPIRED,
                        States.CollectionReason.EXPIRED, null, now);
            });
            // Only listings this sweep actually closed are reported, each as read before the
            // close.
            if (result.status() == CloseStatus.OK) expired.add(result.listing());
        }
        return expired;
    }

    /** Staff removes an ACTIVE listing -> REMOVED + Collection entry. */
    public CloseResult adminRemove(long listingId, UUID actorId, String actorName, String reason, long now)
            throws SQLException {
        return db.transaction(c -> {
            Optional<Listing> found = findListing(c, listingId);
            if (found.isEmpty() || found.get().state() != States.ListingState.ACTIVE) {
                return new CloseResult(CloseStatus.NOT_AVAILABLE, found.orElse(null));
            }
            // The reason is kept as the close note and also written into the audit details
            // together with the seller's name.
            CloseResult result = closeToCollection(c, found.get(), States.ListingState.REMOVED,
                    States.CollectionReason.ADMIN_REMOVED, reason, now);
            // The audit row is in the same transaction as the removal, so the close and its record
            // commit together.
            audit(c, actorId, actorName, "LISTING_REMOVE", "listing:" + listingId,
                    "Returned to " + found.get().sellerName() + "'s Collection. Reason: " + reason, now);
            return result;
        });
    }

    /** Returns listings whose item type is now prohibited to their sellers' Collections. */
    public List<Listing> returnProhibited(List<Long> listingIds, long now) throws SQLException {
        List<Listing> returned = new ArrayList<>();
        for (long id : listingIds) {
            // Same per-listing transaction pattern as expireDue; ids that are not ACTIVE at their
            // turn are skipped.
            CloseResult result = db.transaction(c -> {
                Optional<Listing> found = findListing(c, id);
                if (found.isEmpty() || found.get().state() != States.ListingState.ACTIVE) {
                    return new CloseResult(CloseStatus.NOT_AVAILABLE, null);
                }
                CloseResult closed = closeToCollection(c, found.get(), States.ListingState.REMOVED,
                        States.CollectionReason.PROHIBITED, "Prohibited item", now);
                if (closed.status() == CloseStatus.OK) {
                    // The audit actor is the fixed name "Bloom" with a null actor id, since no
                    // staff member triggered this.
                    audit(c, null, "Bloom", "LISTING_PROHIBITED", "listing:" + id,
                            "Item type is now prohibited (" + found.get().item().material()
                                    + "). Returned to " + found.get().sellerName() + "'s Collection.", now);
                }
                return closed;
            });
            if (result.status() == CloseStatus.OK) returned.add(result.listing());
        }
        return returned;
    }

    /**
     * Staff confiscates an ACTIVE listing -> CONFISCATED. The item payload is
     * deliberately NOT written to a Collection entry.
     */
    public CloseResult confiscate(long listingId, UUID actorId, String actorName, String reason, long now)
            throws SQLException {
        return db.transaction(c -> {
            Optional<Listing> found = findListing(c, listingId);
            if (found.isEmpty() || found.get().state() != States.ListingState.ACTIVE) {
                return new CloseResult(CloseStatus.NOT_AVAILABLE, found.orElse(null));
            }
            // The item is only recorded in the audit details, so the seller gets no Collection
            // entry to claim.
            update(c, "UPDATE listings SET state = 'CONFISCATED', closed_at = ?, close_note = ?, updated_at = ?"
                    + " WHERE id = ? AND state = 'ACTIVE'", now, reason, now, listingId);
            audit(c, actorId, actorName, "LISTING_CONFISCATE", "listing:" + listingId,
                    "Confiscated from " + found.get().sellerName()
                            + " (" + found.get().item().amount() + "x " + found.get().item().material()
                            + "). Reason: " + reason, now);
            // Returns the listing as read, so its state field still says ACTIVE.
            return new CloseResult(CloseStatus.OK, found.get());
        });
    }

    private CloseResult closeToCollection(Connection c, Listing listing, States.ListingState target,
                                          CollectionReason reason, String note, long now) throws SQLException {
        // Shared by cancel, expireDue, adminRemove and returnProhibited; the ACTIVE predicate
        // keeps it from closing a row another transaction reserved or closed. A null note sets
        // close_note to NULL.
        int rows = update(c,
                "UPDATE listings SET state = ?, closed_at = ?, close_note = ?, updated_at = ?"
                        + " WHERE id = ? AND state = 'ACTIVE'", target.name(), now, note, now, listing.id());
        if (rows != 1) return new CloseResult(CloseStatus.NOT_AVAILABLE, listing);
        // The returned item goes to the seller with the listing as its source and no purchase or
        // parent.
        insertCollection(c, listing.sellerId(), listing.sellerName(), listing.item(), reason,
                listing.id(), null, null, now);
        return new CloseResult(CloseStatus.OK, listing);
    }

    // ---- collection -------------------------------------------------------

    /** Runs on the caller's connection, inside its transaction. */
    public long insertCollection(Connection c, UUID owner, String ownerName, ItemPayload item,
                                 CollectionReason reason, Long sourceListing, String sourcePurchase,
                                 Long parent, long now) throws SQLException {
        // Sixteen placeholders; every new entry starts AVAILABLE, and parent is set only for claim
        // leftovers. Public because flows outside this class write entries inside their own
        // transactions.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO collection (owner_uuid, owner_name, item_data, item_format, item_hash,"
                        + " item_mc_version, material, amount, item_name, reason, source_listing_id,"
                        + " source_purchase_id, parent_entry_id, state, created_at, updated_at)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            int i = 1;
            ps.setString(i++, owner.toString());
            ps.setString(i++, ownerName);
            i = bindItem(ps, i, item);
            ps.setString(i++, reason.name());
            // setNullableLong binds SQL NULL for a missing id instead of failing on unboxing.
            setNullableLong(ps, i++, sourceListing);
            ps.setString(i++, sourcePurchase);
            setNullableLong(ps, i++, parent);
            ps.setString(i++, CollectionState.AVAILABLE.name());
            ps.setLong(i++, now);
            ps.setLong(i, now);
            ps.executeUpdate();
            try (var rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    public List<CollectionEntry> collection(UUID owner, int limit, int offset) throws SQLException {
        // AVAILABLE, QUARANTINED and CLAIMING rows are shown, so the owner still sees an entry
        // that is mid-claim or under a case; CLAIMED rows drop out. Oldest first, with id breaking
        // ties between entries created in the same millisecond.
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT " + COLLECTION_COLUMNS + " FROM collection WHERE owner_uuid = ?"
                        + " AND state IN ('AVAILABLE','QUARANTINED','CLAIMING') ORDER BY created_at, id LIMIT ? OFFSET ?")) {
            ps.setString(1, owner.toString());
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            List<CollectionEntry> list = new ArrayList<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) list.add(readEntry(rs));
            }
            return list;
        }
    }

    public int collectionCount(UUID owner) throws SQLException {
        // Uses the same state set as collection, so paging with limit and offset over collection
        // covers exactly this many rows.
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT COUNT(*) FROM collection WHERE owner_uuid = ?"
                        + " AND state IN ('AVAILABLE','QUARANTINED','CLAIMING')")) {
            ps.setString(1, owner.toString());
            try (var rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    public int claimableCount(UUID owner) throws SQLException {
        // Only AVAILABLE rows can be claimed, so this is never more than collectionCount.
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT COUNT(*) FROM collection WHERE owner_uuid = ? AND state = 'AVAILABLE'")) {
            ps.setString(1, owner.toString());
            try (var rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    public Optional<CollectionEntry> findEntry(long id) throws SQLException {
        // Returns an entry in any state, including CLAIMED.
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT " + COLLECTION_COLUMNS + " FROM collection WHERE id = ?")) {
            ps.setLong(1, id);
            try (var rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(readEntry(rs)) : Optional.empty();
            }
        }
    }

    /**
     * AVAILABLE -> CLAIMING. The caller then holds {@code claimOp}, and only that
     * holder may finish or release — so a second click, or a crashed caller whose
     * claim_op no longer matches, cannot move the row.
     */
    public Optional<CollectionEntry> beginClaim(long entryId, UUID owner, String claimOp, long now) throws SQLException {
        return db.transaction(c -> {
            // The owner is part of the WHERE, so an entry id belonging to another player, or one
            // already CLAIMING or CLAIMED, gives zero rows and an empty result.
            int rows = update(c,
                    "UPDATE collection SET state = 'CLAIMING', claim_op = ?, updated_at = ?"
                            + " WHERE id = ? AND owner_uuid = ? AND state = 'AVAILABLE'",
                    claimOp, now, entryId, owner.toString());
            if (rows != 1) return Optional.empty();
            // Read back inside the transaction so the returned entry already shows CLAIMING.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + COLLECTION_COLUMNS + " FROM collection WHERE id = ?")) {
                ps.setLong(1, entryId);
                try (var rs = ps.executeQuery()) {
                    rs.next();
                    return Optional.of(readEntry(rs));
                }
            }
        });
    }

    /** CLAIMING -> AVAILABLE, only for the holder of {@code claimOp}. */
    public boolean releaseClaim(long entryId, String claimOp, long now) throws SQLException {
        // Returns false if the claim_op no longer matches, so a stale holder cannot put back an
        // entry another flow has already moved.
        return db.transaction(c -> update(c,
                "UPDATE collection SET state = 'AVAILABLE', claim_op = NULL, updated_at = ?"
                        + " WHERE id = ? AND state = 'CLAIMING' AND claim_op = ?",
                now, entryId, claimOp) == 1);
    }

    /**
     * CLAIMING -> CLAIMED. Any leftover becomes a new Collection entry whose
     * parent is this one, in the same transaction.
     */
    public void finishClaim(long entryId, String claimOp, ItemPayload leftover, long now) throws SQLException {
        db.transaction(c -> {
            // A wrong claim_op or a non-CLAIMING row throws, and the leftover entry below is not
            // written.
            int rows = update(c,
                    "UPDATE collection SET state = 'CLAIMED', claimed_at = ?, updated_at = ?"
                            + " WHERE id = ? AND state = 'CLAIMING' AND claim_op = ?",
                    now, now, entryId, claimOp);
            if (rows != 1) {
                throw new IllegalStateException("Collection entry " + entryId + " was not CLAIMING by " + claimOp);
            }
            if (leftover != null) {
                CollectionEntry parent;
                // The parent is re-read only to copy its owner id and name onto the leftover.
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT " + COLLECTION_COLUMNS + " FROM collection WHERE id = ?")) {
                    ps.setLong(1, entryId);
                    try (var rs = ps.executeQuery()) {
                        rs.next();
                        parent = readEntry(rs);
                    }
                }
                // The leftover has reason CLAIM_OVERFLOW and points at this entry as its parent,
                // with no source listing or purchase.
                insertCollection(c, parent.ownerId(), parent.ownerName(), leftover,
                        CollectionReason.CLAIM_OVERFLOW, null, null, entryId, now);
            }
            return null;
        });
    }

    /** CLAIMING -> QUARANTINED and open a recovery case, in one transaction. */
    public long claimToRecovery(long entryId, String claimOp, CaseDraft draft, long now) throws SQLException {
        return db.transaction(c -> {
            // The entry is kept as QUARANTINED so it stays visible to its owner while a case is
            // open.
            int rows = update(c, "UPDATE collection SET state = 'QUARANTINED', updated_at = ?"
                    + " WHERE id = ? AND state = 'CLAIMING' AND claim_op = ?", now, entryId, claimOp);
            // Without a quarantined entry no case is opened, so resolving one cannot hand the item
            // out again. The throw rolls back the transaction.
            if (rows != 1) {
                throw new IllegalStateException("Collection entry " + entryId + " was not CLAIMING by " + claimOp);
            }
            return insertCase(c, draft, now);
        });
    }

    // ---- history ----------------------------------------------------------

    /** Which side of a purchase the history shows. */
    public enum HistoryFilter { ALL, PURCHASES, SALES }

    public List<Purchase> history(UUID player, HistoryFilter filter, int limit, int offset) throws SQLException {
        // ALL needs the player id twice, once per side of the OR; the other filters need it once.
        String who = switch (filter) {
            case ALL -> "(buyer_uuid = ? OR seller_uuid = ?)";
            case PURCHASES -> "buyer_uuid = ?";
            case SALES -> "seller_uuid = ?";
        };
        // Rows appear only once buyer_completed_at is set by completeBuyerSide or
        // setPurchaseState, so RESERVED and CHARGING purchases, and ABORTED ones, never show.
        // Newest first, id breaking ties.
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT " + PURCHASE_COLUMNS + " FROM purchases WHERE " + who
                        + " AND buyer_completed_at IS NOT NULL AND state <> 'ABORTED'"
                        + " ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?")) {
            // Placeholder numbers depend on the filter: ALL binds the player at 1 and 2, limit at
            // 3 and offset at 4; PURCHASES and SALES bind the player at 1, limit at 2 and offset
            // at 3.
            int i = 1;
            ps.setString(i++, player.toString());
            if (filter == HistoryFilter.ALL) ps.setString(i++, player.toString());
            ps.setInt(i++, limit);
            ps.setInt(i, offset);
            List<Purchase> list = new ArrayList<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) list.add(readPurchase(rs));
            }
            return list;
        }
    }

    public int historyCount(UUID player, HistoryFilter filter) throws SQLException {
        // Same who clause and visibility predicate as history, so the count matches the rows
        // history pages through.
        String who = switch (filter) {
            case ALL -> "(buyer_uuid = ? OR seller_uuid = ?)";
            case PURCHASES -> "buyer_uuid = ?";
            case SALES -> "seller_uuid = ?";
        };
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT COUNT(*) FROM purchases WHERE " + who
                        + " AND buyer_completed_at IS NOT NULL AND state <> 'ABORTED'")) {
            ps.setString(1, player.toString());
            if (filter == HistoryFilter.ALL) ps.setString(2, player.toString());
            try (var rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    // ---- recovery cases ---------------------------------------------------

    /**
     * Insert a case, ignoring a duplicate {@code dedupe_key}. Returns the id of
     * the unresolved case for the key, or -1 if there is none.
     */
    public long insertCase(Connection c, CaseDraft d, long now) throws SQLException {
        // INSERT OR IGNORE skips the row when it collides on the dedupe key, so calling this twice
        // for the same incident leaves one case.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT OR IGNORE INTO recovery_cases (dedupe_key, type, status, listing_id, purchase_id,"
                        + " collection_id, subject_uuid, subject_name, summary, evidence, created_at)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
            int i = 1;
            ps.setString(i++, d.dedupeKey());
            ps.setString(i++, d.type().name());
            ps.setString(i++, CaseStatus.OPEN.name());
            setNullableLong(ps, i++, d.listingId());
            ps.setString(i++, d.purchaseId());
            setNullableLong(ps, i++, d.collectionId());
            // A null subject id is stored as NULL rather than the text of a UUID.
            ps.setString(i++, d.subjectId() == null ? null : d.subjectId().toString());
            ps.setString(i++, d.subjectName());
            ps.setString(i++, d.summary());
            ps.setString(i++, d.evidence());
            ps.setLong(i, now);
            ps.executeUpdate();
        }
        // Read back the unresolved case for this key, whether inserted now or earlier.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id FROM recovery_cases WHERE dedupe_key = ? AND status <> 'RESOLVED'")) {
            ps.setString(1, d.dedupeKey());
            try (var rs = ps.executeQuery()) {
                // -1 results when the key's case exists but is RESOLVED, so the insert was ignored
                // and no unresolved case matches.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /** Convenience wrapper that opens its own transaction. */
    public long insertCase(CaseDraft draft, long now) throws SQLException {
        // For callers without an outer transaction; the case is committed on its own.
        return db.transaction(c -> insertCase(c, draft, now));
    }

    public List<RecoveryCase> cases(CaseStatus status, int limit, int offset) throws SQLException {
        // A null status means all unresolved cases, which includes RESOLVING as well as OPEN;
        // otherwise exactly that status. Newest first.
        String where = status == null ? "status <> 'RESOLVED'" : "status = ?";
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT " + CASE_COLUMNS + " FROM recovery_cases WHERE " + where
                        + " ORDER BY id DESC LIMIT ? OFFSET ?")) {
            int i = 1;
            if (status != null) ps.setString(i++, status.name());
            ps.setInt(i++, limit);
            ps.setInt(i, offset);
            List<RecoveryCase> list = new ArrayList<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) list.add(readCase(rs));
            }
            return list;
        }
    }

    public Optional<RecoveryCase> findCase(long id) throws SQLException {
        return findCase(db.connection(), id);
    }

    /**
     * Public so resolution code running inside a transaction can read the case on the same
     * connection.
     */
    public Optional<RecoveryCase> findCase(Connection c, long id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + CASE_COLUMNS + " FROM recovery_cases WHERE id = ?")) {
            ps.setLong(1, id);
            try (var rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(readCase(rs)) : Optional.empty();
            }
        }
    }

    public int unresolvedCaseCount() throws SQLException {
        // Counts every case not RESOLVED, OPEN and RESOLVING alike.
        try (Statement st = db.connection().createStatement();
             var rs = st.executeQuery("SELECT COUNT(*) FROM recovery_cases WHERE status <> 'RESOLVED'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Admits the single staff action on an OPEN case, atomically: the case is
     * RESOLVING iff it was OPEN, so of two concurrent resolvers exactly one
     * succeeds — the other gets {@code false} and performs no action. Returns
     * {@code false} (no audit row) if the case is not OPEN any longer.
     */
    public boolean beginResolving(long caseId, String action, UUID actorId, String actorName,
                                  String reason, long now) throws SQLException {
        return db.transaction(c -> {
            // The action, reason and actor are stored when resolution starts, before the staff
            // action runs, so a case left RESOLVING still shows who started what.
            int rows = update(c,
                    "UPDATE recovery_cases SET status = 'RESOLVING', resolution_action = ?,"
                            + " resolution_reason = ?, resolved_by_uuid = ?, resolved_by_name = ?"
                            + " WHERE id = ? AND status = 'OPEN'",
                    action, reason, actorId == null ? null : actorId.toString(), actorName, caseId);
            // The audit row is only written for the caller that won the OPEN to RESOLVING move.
            if (rows == 1) {
                audit(c, actorId, actorName, "RECOVERY_RESOLVE_START", "case:" + caseId,
                        "Action " + action + ". Reason: " + reason, now);
            }
            return rows == 1;
        });
    }

    /** RESOLVING -> OPEN, recording why, with an audit row. */
    public void reopenCase(long caseId, String note, long now) throws SQLException {
        db.transaction(c -> {
            // The note is kept in resolution_result; the audit actor is the fixed name "Bloom"
            // with a null id.
            update(c, "UPDATE recovery_cases SET status = 'OPEN', resolution_result = ?"
                    + " WHERE id = ? AND status = 'RESOLVING'", note, caseId);
            audit(c, null, "Bloom", "RECOVERY_RESOLVE_REOPEN", "case:" + caseId, note, now);
            return null;
        });
    }

    /**
     * RESOLVING -> OPEN after staff verified the interrupted transfer did not
     * happen. Throws if the case is no longer RESOLVING.
     */
    public void reopenVerified(Connection c, long caseId, String action, String reason,
                               UUID actorId, String actorName, long now) throws SQLException {
        // The action is embedded in parentheses, and the staff reason is appended only to the
        // audit details, not the case row.
        String note = "Staff verified the interrupted transfer did not happen (" + action + ")";
        // Throws rather than returning false, so the caller's outer transaction rolls back and no
        // audit row is written.
        int rows = update(c, "UPDATE recovery_cases SET status = 'OPEN', resolution_result = ?"
                + " WHERE id = ? AND status = 'RESOLVING'", note, caseId);
        // Zero rows means another caller already moved the case away from RESOLVING.
        if (rows != 1) {
            throw new SQLException("Case " + caseId + " is no longer RESOLVING");
        }
        audit(c, actorId, actorName, "RECOVERY_RESOLVE_REOPEN", "case:" + caseId,
                note + ". Reason: " + reason, now);
    }

    /**
     * Marks the case RESOLVED from {@code fromStatus} and audits the decision on
     * the caller's connection, so a case is never RESOLVED without a record of it.
     */
    public void resolveCase(Connection c, long caseId, CaseStatus fromStatus,
                            String action, String reason, String result,
                            UUID actorId, String actorName, long now) throws SQLException {
        // fromStatus lets callers resolve directly from OPEN or finish after beginResolving from
        // RESOLVING; the action, reason and actor written at start are overwritten with these
        // values.
        int rows = update(c,
                "UPDATE recovery_cases SET status = 'RESOLVED', resolution_action = ?,"
                        + " resolution_reason = ?, resolution_result = ?, resolved_by_uuid = ?,"
                        + " resolved_by_name = ?, resolved_at = ?"
                        + " WHERE id = ? AND status = ?",
                action, reason, result, actorId == null ? null : actorId.toString(),
                actorName, now, caseId, fromStatus.name());
        // Zero rows means the case is no longer in fromStatus; throwing stops the caller's outer
        // transaction from committing the action it just took.
        if (rows != 1) {
            // The case moved since it was read. The caller must not report success.
            throw new AlreadyResolvedException(caseId);
        }
        audit(c, actorId, actorName, "RECOVERY_RESOLVE", "case:" + caseId,
                "Action " + action + ": " + result + ". Reason: " + reason, now);
    }

    /** The case was no longer in the expected status when resolving it. */
    public static final class AlreadyResolvedException extends IllegalStateException {
        /**
         * Unchecked, unlike IncompatibleScaleException, so it passes through the transaction
         * lambda without a throws clause of its own.
         */
        public AlreadyResolvedException(long caseId) {
            super("Case " + caseId + " is no longer open");
        }
    }

    // ---- startup recovery -------------------------------------------------

    public record StartupReport(
            int abortedReservations, int chargeCases, int payoutCases, int escrowCases,
            int claimCases, int orphanedReservations, int resetWebhooks, int interruptedResolutions) {
        /**
         * Only the four counters that open cases are summed; aborted reservations, orphans, reset
         * webhooks and interrupted resolutions open none. Example: 1 charge case and 2 escrow
         * cases give 3.
         */
        public int newCases() {
            return chargeCases + payoutCases + escrowCases + claimCases;
        }
    }

    /**
     * Runs before the market reopens. Every rewrite is predicated on the state it
     * reads, so running it twice changes nothing the second time.
     *
     * <ul>
     *   <li>RESERVED means no charge was ever attempted ({@link #markCharging});
     *       the reservation is aborted and the listing returns to ACTIVE.</li>
     *   <li>CHARGING means the buyer may or may not have been charged, so a case
     *       is opened instead of guessing.</li>
     *   <li>PAYOUT_ATTEMPTING means the buyer was charged and received the item,
     *       but the seller may or may not have been deposited.</li>
     *   <li>ESCROW_PENDING listings are quarantined with a case, since whether the
     *       item and fee left the seller is unknown.</li>
     *   <li>CLAIMING Collection entries are quarantined with a case.</li>
     *   <li>A RESERVED listing whose purchase is missing or aborted is an orphan
     *       and is returned to ACTIVE.</li>
     *   <li>A webhook stuck in SENDING is put back to PENDING and retried.</li>
     *   <li>Cases left RESOLVING are only counted.</li>
     * </ul>
     */
    public StartupReport startupRecovery(long now) throws SQLException {
        return db.transaction(c -> {
            // Everything below runs in one transaction, so either the whole recovery commits or
            // none of it does. RESERVED purchases are aborted first, and the orphan sweep runs
            // after the case loops.
            int aborted = 0;
            // The purchase list is read fully before any update, so the loop is not iterating a
            // result set on a table it is writing.
            for (Purchase p : purchasesInState(c, PurchaseState.RESERVED)) {
                update(c, "UPDATE purchases SET state = 'ABORTED', last_error = ?, updated_at = ?"
                        + " WHERE id = ? AND state = 'RESERVED'",
                        "Server stopped before the charge was attempted", now, p.id());
                // Frees only the listing this purchase reserved, using the same reserved_by match
                // as abortPurchase.
                update(c, "UPDATE listings SET state = 'ACTIVE', reserved_by = NULL, updated_at = ?"
                        + " WHERE id = ? AND state = 'RESERVED' AND reserved_by = ?", now, p.listingId(), p.id());
                aborted++;
            }

            int charge = 0;
            // Purchases found CHARGING become RECOVERY_REQUIRED, not ABORTED, so their listings
            // stay RESERVED and the orphan sweep below leaves them alone.
            for (Purchase p : purchasesInState(c, PurchaseState.CHARGING)) {
                update(c, "UPDATE purchases SET state = 'RECOVERY_REQUIRED', last_error = ?, updated_at = ?"
                        + " WHERE id = ? AND state = 'CHARGING'", "Found CHARGING at startup", now, p.id());
                // The dedupe key is the case type plus the purchase id, so insertCase returns an
                // existing unresolved case for this purchase instead of opening a second one.
                // Evidence is built from label and value pairs in this order.
                insertCase(c, new CaseDraft(
                        CaseType.PURCHASE_CHARGE, "PURCHASE_CHARGE:" + p.id(), p.listingId(), p.id(), null,
                        p.buyerId(), p.buyerName(),
                        "Server stopped while charging " + p.buyerName() + " for listing #" + p.listingId() + ".",
                        Evidence.of(
                                "Transaction", p.id(),
                                "Buyer", p.buyerName() + " (" + p.buyerId() + ")",
                                "Seller", p.sellerName() + " (" + p.sellerId() + ")",
                                "Item", p.item().amount() + "x " + p.item().name(),
                                "Price (minor units)", Long.toString(p.priceMinor()),
                                "Unknown", "Whether the buyer was charged and whether the item reached their inventory.",
                                "Check", "Economy logs/balance for the buyer, and the buyer's inventory.")), now);
                charge++;
            }

            int payout = 0;
            // The buyer already has the item here, so the case is about the seller only and its
            // subject is the seller.
            for (Purchase p : purchasesInState(c, PurchaseState.PAYOUT_ATTEMPTING)) {
                update(c, "UPDATE purchases SET state = 'RECOVERY_REQUIRED', last_error = ?, updated_at = ?"
                        + " WHERE id = ? AND state = 'PAYOUT_ATTEMPTING'", "Found PAYOUT_ATTEMPTING at startup", now, p.id());
                insertCase(c, new CaseDraft(
                        CaseType.PURCHASE_PAYOUT, "PURCHASE_PAYOUT:" + p.id(), p.listingId(), p.id(), null,
                        p.sellerId(), p.sellerName(),
                        "Server stopped while paying " + p.sellerName() + " for a sale.",
                        Evidence.of(
                                "Transaction", p.id(),
                                "Seller", p.sellerName() + " (" + p.sellerId() + ")",
                                "Proceeds (minor units)", Long.toString(p.proceedsMinor()),
                                "Known", "The buyer was charged and received the item.",
                                "Unknown", "Whether the seller's deposit happened.",
                                "Check", "Economy logs/balance for the seller.")), now);
                payout++;
            }

            int escrow = 0;
            // Pending listings are quarantined rather than voided, so they keep their slot in the
            // seller's open-listing count until a case resolves them.
            for (Listing l : listingsInState(c, ListingState.ESCROW_PENDING)) {
                update(c, "UPDATE listings SET state = 'QUARANTINED', updated_at = ?"
                        + " WHERE id = ? AND state = 'ESCROW_PENDING'", now, l.id());
                // The wording depends on the fee: with fee 0 the Unknown line ends after the
                // inventory part, with fee 250 it adds whether the fee was charged and Check adds
                // the economy logs.
                insertCase(c, new CaseDraft(
                        CaseType.LISTING_ESCROW, "LISTING_ESCROW:" + l.id(), l.id(), null, null,
                        l.sellerId(), l.sellerName(),
                        "Server stopped while " + l.sellerName() + " was creating listing #" + l.id() + ".",
                        Evidence.of(
                                "Listing", "#" + l.id(),
                                "Seller", l.sellerName() + " (" + l.sellerId() + ")",
                                "Item", l.item().amount() + "x " + l.item().name(),
                                "Listing fee (minor units)", Long.toString(l.feeMinor()),
                                "Unknown", "Whether the item left the seller's inventory" + (l.feeMinor() > 0 ? " and whether the fee was charged." : "."),
                                "Check", "The seller's inventory for this exact item" + (l.feeMinor() > 0 ? ", and economy logs for the fee." : "."))), now);
                escrow++;
            }

            int claims = 0;
            // Entries are collected fully before updating, for the same reason as the purchase
            // loops.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + COLLECTION_COLUMNS + " FROM collection WHERE state = 'CLAIMING'")) {
                List<CollectionEntry> entries = new ArrayList<>();
                try (var rs = ps.executeQuery()) {
                    while (rs.next()) entries.add(readEntry(rs));
                }
                for (CollectionEntry e : entries) {
                    update(c, "UPDATE collection SET state = 'QUARANTINED', updated_at = ?"
                            + " WHERE id = ? AND state = 'CLAIMING'", now, e.id());
                    insertCase(c, new CaseDraft(
                            CaseType.COLLECTION_CLAIM, "COLLECTION_CLAIM:" + e.id(), null, null, e.id(),
                            e.ownerId(), e.ownerName(),
                            "Server stopped while " + e.ownerName() + " was claiming Collection entry #" + e.id() + ".",
                            Evidence.of(
                                    "Entry", "#" + e.id(),
                                    "Owner", e.ownerName() + " (" + e.ownerId() + ")",
                                    "Item", e.item().amount() + "x " + e.item().name(),
                                    "Unknown", "Whether the item reached the player's saved inventory.",
                                    "Check", "The player's inventory for this exact item.")), now);
                    claims++;
                }
            }

            // Returns RESERVED listings to ACTIVE when reserved_by is NULL, or names no purchase,
            // or names an ABORTED one. A listing held by a purchase that is RECOVERY_REQUIRED,
            // PAYOUT_READY or any other non-aborted state is not touched.
            int orphans = update(c,
                    "UPDATE listings SET state = 'ACTIVE', reserved_by = NULL, updated_at = ?"
                            + " WHERE state = 'RESERVED'"
                            + " AND (reserved_by IS NULL OR NOT EXISTS (SELECT 1 FROM purchases p"
                            + " WHERE p.id = listings.reserved_by AND p.state <> 'ABORTED'))", now);

            // attempts and next_attempt_at are left as they were, so a reset event is picked up
            // again by claimNextOutbox once due.
            int webhooks = update(c,
                    "UPDATE webhook_outbox SET state = 'PENDING' WHERE state = 'SENDING'");

            // Cases left RESOLVING are only counted here; they stay RESOLVING.
            int resolving;
            try (Statement st = c.createStatement();
                 var rs = st.executeQuery("SELECT COUNT(*) FROM recovery_cases WHERE status = 'RESOLVING'")) {
                rs.next();
                resolving = rs.getInt(1);
            }
            return new StartupReport(aborted, charge, payout, escrow, claims, orphans, webhooks, resolving);
        });
    }

    private List<Purchase> purchasesInState(Connection c, PurchaseState state) throws SQLException {
        // Loads every purchase in the given state with no limit.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + PURCHASE_COLUMNS + " FROM purchases WHERE state = ?")) {
            ps.setString(1, state.name());
            List<Purchase> list = new ArrayList<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) list.add(readPurchase(rs));
            }
            return list;
        }
    }

    private List<Listing> listingsInState(Connection c, ListingState state) throws SQLException {
        // Loads every listing in the given state with no limit.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + LISTING_COLUMNS + " FROM listings WHERE state = ?")) {
            ps.setString(1, state.name());
            return readListings(ps);
        }
    }

    // ---- transactional helpers -------------------------------------------

    public void setListingState(Connection c, long listingId, ListingState from, ListingState to,
                                String note, long now) throws SQLException {
        // reserved_by is kept only when the target state is RESERVED and cleared otherwise;
        // close_note keeps its old value when note is null, and closed_at is set only if still
        // empty. Example: moving QUARANTINED to ACTIVE with a null note clears reserved_by and
        // leaves close_note as it was.
        int rows = update(c,
                "UPDATE listings SET state = ?, reserved_by = CASE WHEN ? = 'RESERVED' THEN reserved_by ELSE NULL END,"
                        + " close_note = COALESCE(?, close_note), closed_at = COALESCE(closed_at, ?), updated_at = ?"
                        + " WHERE id = ? AND state = ?",
                to.name(), to.name(), note, now, now, listingId, from.name());
        // Zero rows means the listing was no longer in from, and the exception stops the caller's
        // transaction from committing.
        if (rows != 1) throw new IllegalStateException("Listing " + listingId + " was not " + from);
    }

    public void setPurchaseState(Connection c, String purchaseId, PurchaseState from, PurchaseState to,
                                 boolean buyerCompleted, long now) throws SQLException {
        // With buyerCompleted true the purchase gets buyer_completed_at (kept if already set),
        // becomes due for payout now and has its attempt count reset to 0; this is what makes a
        // purchase show in history.
        String extra = buyerCompleted
                ? ", buyer_completed_at = COALESCE(buyer_completed_at, " + now + "), next_payout_at = " + now
                + ", payout_attempts = 0" : "";
        int rows = update(c, "UPDATE purchases SET state = ?, updated_at = ?" + extra
                + " WHERE id = ? AND state = ?", to.name(), now, purchaseId, from.name());
        if (rows != 1) throw new IllegalStateException("Purchase " + purchaseId + " was not " + from);
    }

    public void setCollectionState(Connection c, long entryId, CollectionState from,
                                   CollectionState to, long now) throws SQLException {
        // claim_op is always cleared, since every target state ends the claim; claimed_at is
        // written only when moving to CLAIMED.
        int rows = update(c,
                "UPDATE collection SET state = ?, claim_op = NULL, updated_at = ?"
                        + (to == CollectionState.CLAIMED ? ", claimed_at = " + now : "")
                        + " WHERE id = ? AND state = ?", to.name(), now, entryId, from.name());
        if (rows != 1) throw new IllegalStateException("Collection entry " + entryId + " was not " + from);
    }

    /**
     * Exposes the private finder for callers already inside a transaction.
     */
    public Optional<Listing> findListingTx(Connection c, long id) throws SQLException {
        return findListing(c, id);
    }

    /**
     * Exposes the private finder for callers already inside a transaction.
     */
    public Optional<Purchase> findPurchaseTx(Connection c, String id) throws SQLException {
        return findPurchase(c, id);
    }

    public void completePurchaseTx(Connection c, String purchaseId, PurchaseState from, long now) throws SQLException {
        // Completes from any caller-given state; unlike completePayout it queues no webhook and
        // leaves last_error as it was.
        int rows = update(c,
                "UPDATE purchases SET state = 'COMPLETED', completed_at = ?, updated_at = ?"
                        + " WHERE id = ? AND state = ?", now, now, purchaseId, from.name());
        if (rows != 1) throw new IllegalStateException("Purchase " + purchaseId + " was not " + from);
    }

    // ---- blocks -----------------------------------------------------------

    public record BlockEntry(UUID playerId, String name, String reason, String blockedBy, long blockedAt) { }

    public Map<UUID, BlockEntry> loadBlocks() throws SQLException {
        // Insertion order keeps the query's row order; a stored uuid that is not a valid UUID
        // makes UUID.fromString throw.
        Map<UUID, BlockEntry> map = new LinkedHashMap<>();
        try (Statement st = db.connection().createStatement();
             var rs = st.executeQuery("SELECT uuid, name, reason, blocked_by, blocked_at FROM blocked_players")) {
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString(1));
                map.put(id, new BlockEntry(id, rs.getString(2), rs.getString(3), rs.getString(4), rs.getLong(5)));
            }
        }
        return map;
    }

    public boolean block(UUID player, String name, String reason, UUID actorId, String actorName, long now)
            throws SQLException {
        return db.transaction(c -> {
            // INSERT OR IGNORE gives zero rows when the player is already blocked, so a repeat
            // block writes no audit row and returns false; blocked_by holds the actor's name, not
            // the id.
            int rows = update(c,
                    "INSERT OR IGNORE INTO blocked_players (uuid, name, reason, blocked_by, blocked_at)"
                            + " VALUES (?,?,?,?,?)", player.toString(), name, reason, actorName, now);
            if (rows == 1) {
                audit(c, actorId, actorName, "PLAYER_BLOCK", "player:" + player, name + ". Reason: " + reason, now);
            }
            return rows == 1;
        });
    }

    public boolean unblock(UUID player, String name, UUID actorId, String actorName, long now) throws SQLException {
        return db.transaction(c -> {
            // Zero rows means the player was not blocked, and no audit row is written.
            int rows = update(c, "DELETE FROM blocked_players WHERE uuid = ?", player.toString());
            if (rows == 1) {
                audit(c, actorId, actorName, "PLAYER_UNBLOCK", "player:" + player, name, now);
            }
            return rows == 1;
        });
    }

    // ---- preferences ------------------------------------------------------

    public Optional<Boolean> quickBuyPreference(UUID player) throws SQLException {
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT quick_buy FROM player_preferences WHERE uuid = ?")) {
            ps.setString(1, player.toString());
            try (var rs = ps.executeQuery()) {
                // Empty means the player never stored a choice; a stored 1 is true and any other
                // value false.
                return rs.next() ? Optional.of(rs.getInt(1) == 1) : Optional.empty();
            }
        }
    }

    /** Versioned: a write whose version is not newer than the stored one is ignored. */
    public boolean saveQuickBuyPreference(UUID player, boolean on, long version, long now) throws SQLException {
        // Runs on the shared connection without an outer transaction. A new player is inserted; an
        // existing row changes only if the incoming version is higher. Example: stored 7, write 7
        // returns false, write 8 returns true.
        int rows = update(db.connection(),
                "INSERT INTO player_preferences (uuid, quick_buy, version, updated_at)"
                        + " VALUES (?,?,?,?) ON CONFLICT(uuid) DO UPDATE SET quick_buy = excluded.quick_buy,"
                        + " version = excluded.version, updated_at = excluded.updated_at"
                        + " WHERE excluded.version > player_preferences.version",
                player.toString(), on ? 1 : 0, version, now);
        return rows == 1;
    }

    /** The highest stored preference version, or 0. */
    public long maxPreferenceVersion() throws SQLException {
        try (Statement st = db.connection().createStatement();
             var rs = st.executeQuery("SELECT COALESCE(MAX(version), 0) FROM player_preferences")) {
            // COALESCE turns an empty table into 0.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    // ---- audit ------------------------------------------------------------

    public void audit(Connection c, UUID actorId, String actorName, String action,
                      String target, String details, long now) throws SQLException {
        // Written on the caller's connection so the audit row commits or rolls back with the
        // change it records; a null actor id is stored as NULL.
        update(c, "INSERT INTO audit_log (at, actor_uuid, actor_name, action, target, details)"
                + " VALUES (?,?,?,?,?,?)", now,
                actorId == null ? null : actorId.toString(), actorName, action, target, details);
    }

    public void audit(UUID actorId, String actorName, String action, String target, String details, long now)
            throws SQLException {
        // For audit entries that are not tied to another write.
        db.transaction(c -> {
            audit(c, actorId, actorName, action, target, details, now);
            return null;
        });
    }

    // ---- webhook outbox ---------------------------------------------------

    public record OutboxItem(long id, String purchaseId, String payload, int attempts) { }

    private void insertOutbox(Connection c, String purchaseId, String payload, long now) throws SQLException {
        // next_attempt_at is now, so the event is due immediately; INSERT OR IGNORE skips an event
        // that collides with an existing row.
        update(c, "INSERT OR IGNORE INTO webhook_outbox (purchase_id, payload, state, next_attempt_at, created_at)"
                + " VALUES (?,?,?,?,?)", purchaseId, payload, "PENDING", now, now);
    }

    /** Claim one due event and mark it SENDING. */
    public Optional<OutboxItem> claimNextOutbox(long now) throws SQLException {
        return db.transaction(c -> {
            // Picks the earliest due PENDING event, id breaking ties.
            OutboxItem item = null;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, purchase_id, payload, attempts FROM webhook_outbox"
                            + " WHERE state = 'PENDING' AND next_attempt_at <= ? ORDER BY next_attempt_at, id LIMIT 1")) {
                ps.setLong(1, now);
                try (var rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // The returned attempts is the stored value plus one, matching the
                        // increment written below. Example: stored 2, so the item reports 3.
                        item = new OutboxItem(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getInt(4) + 1);
                    }
                }
            }
            if (item == null) return Optional.empty();
            // The PENDING predicate keeps an event another caller already moved from being marked
            // again.
            update(c, "UPDATE webhook_outbox SET state = 'SENDING', attempts = attempts + 1"
                    + " WHERE id = ? AND state = 'PENDING'", item.id());
            return Optional.of(item);
        });
    }

    public void markOutboxSent(long id, long now) throws SQLException {
        db.transaction(c -> {
            // Records the send time and clears any earlier error.
            update(c, "UPDATE webhook_outbox SET state = 'SENT', sent_at = ?, last_error = NULL WHERE id = ?",
                    now, id);
            return null;
        });
    }

    public void rescheduleOutbox(long id, long nextAttemptAt, String error) throws SQLException {
        db.transaction(c -> {
            // Back to PENDING with a new due time; attempts is not touched here because
            // claimNextOutbox already counted the try.
            update(c, "UPDATE webhook_outbox SET state = 'PENDING', next_attempt_at = ?, last_error = ? WHERE id = ?",
                    nextAttemptAt, error, id);
            return null;
        });
    }

    public void failOutbox(long id, String error) throws SQLException {
        db.transaction(c -> {
            // A FAILED event is not picked up by claimNextOutbox until retryFailedOutbox resets
            // it.
            update(c, "UPDATE webhook_outbox SET state = 'FAILED', last_error = ? WHERE id = ?", error, id);
            return null;
        });
    }

    public int retryFailedOutbox(long now) throws SQLException {
        // Every FAILED event restarts with attempts 0 and is due at now; the return value is how
        // many were reset.
        return db.transaction(c -> update(c,
                "UPDATE webhook_outbox SET state = 'PENDING', attempts = 0, next_attempt_at = ? WHERE state = 'FAILED'", now));
    }

    public Map<String, Integer> outboxCounts() throws SQLException {
        // Only states that have at least one row appear in the map.
        Map<String, Integer> counts = new LinkedHashMap<>();
        try (Statement st = db.connection().createStatement();
             var rs = st.executeQuery("SELECT state, COUNT(*) FROM webhook_outbox GROUP BY state")) {
            while (rs.next()) counts.put(rs.getString(1), rs.getInt(2));
        }
        return counts;
    }

    /** The most recent webhook errors, newest first. */
    public List<String> recentOutboxErrors(int limit) throws SQLException {
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT purchase_id, state, attempts, last_error FROM webhook_outbox"
                        + " WHERE last_error IS NOT NULL ORDER BY id DESC LIMIT ?")) {
            // Newest by id first. Each line reads like "purchase [state, attempts n]: error".
            ps.setInt(1, limit);
            List<String> list = new ArrayList<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(rs.getString(1) + " [" + rs.getString(2) + ", attempts " + rs.getInt(3) + "]: "
                            + rs.getString(4));
                }
            }
            return list;
        }
    }

    // ---- console diagnostics ----------------------------------------------

    public Map<String, Integer> listingCounts() throws SQLException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Only states that have at least one row appear, in the order the query returns them.
        try (Statement st = db.connection().createStatement();
             var rs = st.executeQuery("SELECT state, COUNT(*) FROM listings GROUP BY state")) {
            while (rs.next()) counts.put(rs.getString(1), rs.getInt(2));
        }
        return counts;
    }

    public Map<String, Integer> purchaseCounts() throws SQLException {
        // Only states that have at least one row appear, in the order the query returns them.
        Map<String, Integer> counts = new LinkedHashMap<>();
        try (Statement st = db.connection().createStatement();
             var rs = st.executeQuery("SELECT state, COUNT(*) FROM purchases GROUP BY state")) {
            while (rs.next()) counts.put(rs.getString(1), rs.getInt(2));
        }
        return counts;
    }

    /** {@code ok} unless the database reports corruption. */
    public String integrityCheck() throws SQLException {
        // SQLite's quick_check returns the single row "ok" when it finds nothing, otherwise rows
        // describing problems; only the first row is returned.
        try (Statement st = db.connection().createStatement();
             var rs = st.executeQuery("PRAGMA quick_check")) {
            // "no result" covers a check that returned no rows at all.
            return rs.next() ? rs.getString(1) : "no result";
        }
    }

    // ---- JDBC helpers -----------------------------------------------------

    /** Runs one statement with positional arguments and returns its row count. */
    static int update(Connection c, String sql, Object... args) throws SQLException {
        // Binds by runtime type: null as SQL NULL, Long, Integer and Double natively, anything
        // else as its toString text. The returned row count is what every conditional state change
        // in this class relies on.
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg == null) ps.setNull(i + 1, java.sql.Types.NULL);
                else if (arg instanceof Long l) ps.setLong(i + 1, l);
                else if (arg instanceof Integer n) ps.setInt(i + 1, n);
                else if (arg instanceof Double d) ps.setDouble(i + 1, d);
                else ps.setString(i + 1, arg.toString());
            }
            return ps.executeUpdate();
        }
    }

    private static int bindItem(PreparedStatement ps, int i, ItemPayload item) throws SQLException {
        // Seven columns in the same order as the item columns in each column list; the returned
        // index is one past the last bound slot.
        ps.setBytes(i++, item.data());
        ps.setInt(i++, item.format());
        ps.setString(i++, item.hash());
        ps.setString(i++, item.mcVersion());
        ps.setString(i++, item.material());
        ps.setInt(i++, item.amount());
        ps.setString(i++, item.name());
        return i;
    }

    private static void setNullableLong(PreparedStatement ps, int index, Long value) throws SQLException {
        // Binds NULL with an INTEGER type so nullable id columns accept a missing value.
        if (value == null) ps.setNull(index, java.sql.Types.INTEGER);
        else ps.setLong(index, value);
    }

    private static ItemPayload readItem(ResultSet rs, int start) throws SQLException {
        // Reads the same seven columns bindItem writes, starting at start, so start + 6 is the
        // item name.
        return new ItemPayload(
                rs.getBytes(start), rs.getInt(start + 1), rs.getString(start + 2), rs.getString(start + 3),
                rs.getString(start + 4), rs.getInt(start + 5), rs.getString(start + 6));
    }

    private static List<Listing> readListings(PreparedStatement ps) throws SQLException {
        List<Listing> list = new ArrayList<>();
        try (var rs = ps.executeQuery()) {
            while (rs.next()) {
                // Executes the prepared statement itself; an unknown state string makes
                // ListingState.valueOf throw IllegalArgumentException.
                list.add(new Listing(
                        rs.getLong(1), rs.getString(2), UUID.fromString(rs.getString(3)), rs.getString(4),
                        States.ListingState.valueOf(rs.getString(5)), readItem(rs, 6),
                        rs.getLong(13), rs.getLong(14), rs.getInt(15), rs.getLong(16), rs.getLong(17)));
            }
        }
        return list;
    }

    private static Purchase readPurchase(ResultSet rs) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull decides whether completed_at is null; it
        // stays null until the purchase is COMPLETED.
        long completed = rs.getLong(21);
        Long completedAt = rs.wasNull() ? null : completed;
        return new Purchase(
                rs.getString(1), rs.getLong(2), Channel.valueOf(rs.getString(3)),
                UUID.fromString(rs.getString(4)), rs.getString(5),
                UUID.fromString(rs.getString(6)), rs.getString(7),
                readItem(rs, 8),
                rs.getLong(15), rs.getLong(16), rs.getLong(17),
                States.PurchaseState.valueOf(rs.getString(18)),
                rs.getLong(19), rs.getLong(20), completedAt, rs.getInt(22), rs.getString(23));
    }

    private static CollectionEntry readEntry(ResultSet rs) throws SQLException {
        // A Collection entry with no source listing, such as a claim leftover, reads back as null
        // rather than 0.
        long src = rs.getLong(12);
        Long sourceListing = rs.wasNull() ? null : src;
        return new CollectionEntry(
                rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getString(3),
                readItem(rs, 4), CollectionReason.valueOf(rs.getString(11)),
                sourceListing, rs.getString(13),
                CollectionState.valueOf(rs.getString(14)), rs.getLong(15));
    }

    private static RecoveryCase readCase(ResultSet rs) throws SQLException {
        // Each nullable column is read and checked with wasNull straight away, since wasNull only
        // reports on the most recent read.
        long listing = rs.getLong(4);
        Long listingId = rs.wasNull() ? null : listing;
        long collection = rs.getLong(6);
        Long collectionId = rs.wasNull() ? null : collection;
        long resolved = rs.getLong(16);
        Long resolvedAt = rs.wasNull() ? null : resolved;
        return new RecoveryCase(
                rs.getLong(1), CaseType.valueOf(rs.getString(2)), CaseStatus.valueOf(rs.getString(3)),
                listingId, rs.getString(5), collectionId, rs.getString(7), rs.getString(8),
                rs.getString(9), rs.getString(10), rs.getLong(11),
                rs.getString(12), rs.getString(13), rs.getString(14),
                rs.getString(15), resolvedAt);
    }

    static boolean isUniqueViolation(SQLException e) {
        // Classifies by the driver's message text; a null message yields false.
        String message = e.getMessage();
        return message != null && message.contains("UNIQUE constraint failed");
    }
}
