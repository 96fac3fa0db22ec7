/*
 * Creates or upgrades the SQLite schema by running numbered steps, each a semicolon-separated SQL
 * script, and storing the version reached under schema_version in the meta table. migrate reads
 * the stored version, which is 0 when meta is absent. It refuses a version above the step count
 * and returns early when the version is current. Otherwise it copies a database that already has
 * tables aside with backup, then runs the remaining steps in order. Each step's statements and its
 * version write are passed to one db.transaction call. count supplies the single-number queries
 * migrate uses to detect tables.
 */
package dev.bloom.auction.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

/**
 * Creates the schema and upgrades older databases. Step {@code n} brings a database from version
 * {@code n} to {@code n + 1}; the version is kept in {@code meta} under {@code schema_version}.
 */
public final class Migrations {

    /** Version 1: the whole schema. Statements are separated by semicolons. */
    private static final List<String> STEPS = List.of("""
            CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL);

            CREATE TABLE IF NOT EXISTS listings (
                id INTEGER PRIMARY KEY AUTOINCREMENT, quote_id TEXT NOT NULL UNIQUE,
                seller_uuid TEXT NOT NULL, seller_name TEXT NOT NULL, state TEXT NOT NULL,
                item_data BLOB NOT NULL, item_format INTEGER NOT NULL, item_hash TEXT NOT NULL,
                item_mc_version TEXT NOT NULL, material TEXT NOT NULL, amount INTEGER NOT NULL, item_name TEXT,
                price_minor INTEGER NOT NULL, fee_minor INTEGER NOT NULL DEFAULT 0, tax_bp INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL, expires_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,
                reserved_by TEXT, closed_at INTEGER, close_note TEXT);
            CREATE INDEX IF NOT EXISTS idx_listings_state_expires ON listings(state, expires_at);
            CREATE INDEX IF NOT EXISTS idx_listings_seller_state ON listings(seller_uuid, state);

            CREATE TABLE IF NOT EXISTS purchases (
                id TEXT PRIMARY KEY NOT NULL, listing_id INTEGER NOT NULL,
                channel TEXT NOT NULL, buyer_uuid TEXT NOT NULL, buyer_name TEXT NOT NULL,
                seller_uuid TEXT NOT NULL, seller_name TEXT NOT NULL,
                item_data BLOB NOT NULL, item_format INTEGER NOT NULL, item_hash TEXT NOT NULL,
                item_mc_version TEXT NOT NULL, material TEXT NOT NULL, amount INTEGER NOT NULL, item_name TEXT,
                price_minor INTEGER NOT NULL, tax_minor INTEGER NOT NULL, proceeds_minor INTEGER NOT NULL,
                state TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, completed_at INTEGER,
                payout_attempts INTEGER NOT NULL DEFAULT 0, last_error TEXT, buyer_completed_at INTEGER,
                next_payout_at INTEGER, buyer_balance_before REAL, buyer_balance_after REAL);
            -- One live purchase per listing: a second one fails as UNIQUE, which reserve reads as NOT_AVAILABLE.
            CREATE UNIQUE INDEX IF NOT EXISTS ux_purchases_live_listing ON purchases(listing_id) WHERE state <> 'ABORTED';
            CREATE INDEX IF NOT EXISTS idx_purchases_state_next ON purchases(state, next_payout_at);
            CREATE INDEX IF NOT EXISTS idx_purchases_buyer ON purchases(buyer_uuid, created_at);
            CREATE INDEX IF NOT EXISTS idx_purchases_seller ON purchases(seller_uuid, created_at);

            CREATE TABLE IF NOT EXISTS collection (
                id INTEGER PRIMARY KEY AUTOINCREMENT, owner_uuid TEXT NOT NULL, owner_name TEXT NOT NULL,
                item_data BLOB NOT NULL, item_format INTEGER NOT NULL, item_hash TEXT NOT NULL,
                item_mc_version TEXT NOT NULL, material TEXT NOT NULL, amount INTEGER NOT NULL, item_name TEXT,
                reason TEXT NOT NULL, source_listing_id INTEGER, source_purchase_id TEXT, parent_entry_id INTEGER,
                state TEXT NOT NULL, claim_op TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,
                claimed_at INTEGER);
            CREATE INDEX IF NOT EXISTS idx_collection_owner ON collection(owner_uuid, state, created_at, id);
            CREATE INDEX IF NOT EXISTS idx_collection_state ON collection(state);

            CREATE TABLE IF NOT EXISTS recovery_cases (
                id INTEGER PRIMARY KEY AUTOINCREMENT, dedupe_key TEXT NOT NULL, type TEXT NOT NULL,
                status TEXT NOT NULL, listing_id INTEGER, purchase_id TEXT, collection_id INTEGER,
                subject_uuid TEXT, subject_name TEXT, summary TEXT NOT NULL, evidence TEXT NOT NULL,
                created_at INTEGER NOT NULL, resolution_action TEXT, resolution_reason TEXT, resolution_result TEXT,
                resolved_by_uuid TEXT, resolved_by_name TEXT, resolved_at INTEGER);
            -- Unique among unresolved cases only, so a key may open a new case once its last one is resolved.
            CREATE UNIQUE INDEX IF NOT EXISTS ux_cases_open_key ON recovery_cases(dedupe_key) WHERE status <> 'RESOLVED';
            CREATE INDEX IF NOT EXISTS idx_cases_status ON recovery_cases(status, id);

            CREATE TABLE IF NOT EXISTS blocked_players (
                uuid TEXT PRIMARY KEY NOT NULL, name TEXT, reason TEXT, blocked_by TEXT, blocked_at INTEGER NOT NULL);

            CREATE TABLE IF NOT EXISTS player_preferences (
                uuid TEXT PRIMARY KEY NOT NULL, quick_buy INTEGER NOT NULL DEFAULT 0,
                version INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL);

            CREATE TABLE IF NOT EXISTS audit_log (
                id INTEGER PRIMARY KEY AUTOINCREMENT, at INTEGER NOT NULL, actor_uuid TEXT, actor_name TEXT NOT NULL,
                action TEXT NOT NULL, target TEXT NOT NULL, details TEXT);
            CREATE INDEX IF NOT EXISTS idx_audit_target ON audit_log(target, at);

            CREATE TABLE IF NOT EXISTS webhook_outbox (
                id INTEGER PRIMARY KEY AUTOINCREMENT, purchase_id TEXT NOT NULL UNIQUE, payload TEXT NOT NULL,
                state TEXT NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, next_attempt_at INTEGER NOT NULL,
                created_at INTEGER NOT NULL, sent_at INTEGER, last_error TEXT);
            CREATE INDEX IF NOT EXISTS idx_outbox_due ON webhook_outbox(state, next_attempt_at, id)
            """);

    /**
     * The value is the version as decimal text: migrate reads it with Integer.parseInt and writes
     * it with Integer.toString.
     */
    private static final String VERSION_KEY = "schema_version";

    private Migrations() {
    }

    /**
     * Equals the number of steps; with the single script in STEPS this is 1, so a fully migrated
     * database stores "1".
     */
    public static int latestVersion() {
        return STEPS.size();
    }

    /**
     * Brings the open database up to {@link #latestVersion()}. A database that already has tables
     * is first copied into {@code backups}; one written by a newer Bloom is refused.
     */
    public static void migrate(Database db, Path backups, Logger logger) throws Exception {
        Connection c = db.connection();
        MarketStore store = new MarketStore(db);
        // A database without a meta table counts as version 0, and so does one whose meta table
        // lacks the key; store.meta is only called once the table is known to exist.
        int version = count(c, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'meta'") == 0
                ? 0 : Integer.parseInt(store.meta(VERSION_KEY).orElse("0"));
        // Example: a stored "2" against latestVersion() of 1 stops here, before any copy or
        // change, and leaves the file as it was.
        if (version > latestVersion()) {
            throw new SQLException("The database has schema version " + version + ", but this Bloom knows only up to "
                    + latestVersion() + ". It was written by a newer Bloom: install that version again.");
        }
        if (version == latestVersion()) {
            return;
        }
        // Counts every table, not just meta, so a file that holds tables but no version is still
        // copied, while a brand-new empty file is upgraded without a copy.
        if (count(c, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'") > 0) {
            Files.createDirectories(backups);
            // The name records the version being left plus the current time in milliseconds, for
            // example pre-migration-v0-<millis>.db for an unversioned database.
            Path out = backups.resolve("pre-migration-v" + version + "-" + System.currentTimeMillis() + ".db");
            backup(c, out);
            logger.info("Copied the database to " + out + " before upgrading its schema from version " + version
                    + " to " + latestVersion() + ".");
        }
        // STEPS.get(v) lifts version v to v + 1, so a fresh database runs index 0 and ends at
        // version 1.
        for (int v = version; v < latestVersion(); v++) {
            // Copied into locals because the lambda below may only capture effectively final
            // variables, and v changes on each pass.
            String step = STEPS.get(v);
            String next = Integer.toString(v + 1);
            db.transaction(tx -> {
                try (Statement st = tx.createStatement()) {
                    // Splitting on every semicolon requires that no statement holds one inside a
                    // string or comment. A piece may begin with a "--" comment line followed by
                    // its statement, which SQLite accepts.
                    for (String sql : step.split(";")) {
                        st.execute(sql);
                    }
                }
                // Written after the step's statements, so a step that throws never reaches this
                // line and the stored version stays at its earlier value. The next migrate then
                // starts that step again, and the IF NOT EXISTS clauses let version 1's script run
                // over tables that are already present.
                store.setMeta(VERSION_KEY, next);
                return null;
            });
        }
    }

    /** Writes a consistent copy of the open database to {@code out}, which must not exist yet. */
    public static void backup(Connection c, Path out) throws SQLException {
        // VACUUM INTO writes the whole database, as this connection sees it, into a new file; the
        // target is bound as a parameter holding an absolute path string.
        try (PreparedStatement ps = c.prepareStatement("VACUUM INTO ?")) {
            ps.setString(1, out.toAbsolutePath().toString());
            ps.execute();
        }
    }

    /**
     * Runs a query whose first row holds one integer; rs.next() is not checked because the
     * COUNT(*) queries migrate passes always return exactly one row.
     */
    private static int count(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
