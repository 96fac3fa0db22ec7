package dev.bloom.auction.gui;

import dev.bloom.auction.domain.Listing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-viewer state for one on-screen page of listings — no inventory and no
 * clock of its own (callers pass {@code now}).
 *
 * <p>Each slot keeps the listing it was filled with and a status. A Quick Buy
 * in flight locks its slot as processing until {@link #finish} records the
 * outcome; a slot whose listing is gone shows as unavailable.
 */
public final class ListingSession {

    /** Time after a mode change during which listing clicks are refused (milliseconds). */
    public static final long SETTLE_MILLIS = 750;

    /**
     * READY becomes PROCESSING only through a Quick Buy decision. finish() then sets the pipeline
     * outcome. markUnavailable() changes only READY slots, and markPurchased() overrides any
     * status.
     */
    public enum Status { READY, PROCESSING, PURCHASED, UNAVAILABLE }

    /** The kind of click on a listing slot. */
    public enum Click { LEFT, RIGHT, OTHER }

    public enum Decision {
        /** No feedback, no state change. */
        IGNORE,
        /** Shulker: show the read-only preview. */
        PREVIEW,
        /** Normal modal buy confirmation. */
        CONFIRM,
        /** Quick Buy: purchase immediately. */
        BUY_NOW,
        /** One's own item: info message. */
        OWN,
        /** Known gone from the book: "not available". */
        UNAVAILABLE,
        /** Past its expiry. */
        EXPIRED,
        /** The purchase mode changed under the open view: settle first. */
        MODE_CHANGED
    }

    public static final class Entry {
        private final Listing listing;
        private final boolean own;
        private final boolean shulker;
        private Status status = Status.READY;

        Entry(Listing listing, boolean own, boolean shulker) {
            this.listing = listing;
            this.own = own;
            this.shulker = shulker;
        }

        public Listing listing() {
            return listing;
        }
        public boolean own() {
            return own;
        }
        public boolean shulker() {
            return shulker;
        }
        public Status status() {
            return status;
        }
    }

    private final java.util.UUID viewer;
    /**
     * Keyed by inventory slot; the LinkedHashMap keeps fill order for iteration.
     */
    private final Map<Integer, Entry> entries = new LinkedHashMap<>();
    private boolean shownQuick;
    /**
     * Half of MIN_VALUE keeps now - modeChangedAt from overflowing, so no settle window is active.
     * With now = 1000 the difference is about 4.6e18, well above SETTLE_MILLIS. With MIN_VALUE
     * itself the subtraction would wrap negative and refuse every click.
     */
    private long modeChangedAt = Long.MIN_VALUE / 2;

    public ListingSession(java.util.UUID viewer) {
        this.viewer = viewer;
    }

    /** Fill the page: listing {@code i} goes to {@code slots.get(i)}. */
    public void fill(List<Integer> slots, List<Listing> page) {
        // Old entries are dropped, so any Entry captured before this fill fails the identity
        // checks in decide() and finish().
        entries.clear();
        // Stops at the shorter list. Slots beyond the page's listings get no entry.
        for (int i = 0; i < slots.size() && i < page.size(); i++) {
            Listing l = page.get(i);
            entries.put(slots.get(i), new Entry(l,
                    l.sellerId().equals(viewer), Icons.isShulker(l.item())));
        }
    }

    public Map<Integer, Entry> entries() {
        return java.util.Collections.unmodifiableMap(entries);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Record which mode the view now shows. A fresh window clears the settle
     * window; a mode flip within the same window starts it, so a click right
     * after the flip is refused instead of acting in the new mode.
     */
    public void shown(boolean quick, boolean sameWindow, long now) {
        if (!sameWindow) {
            modeChangedAt = Long.MIN_VALUE / 2;
        } else if (quick != shownQuick) {
            modeChangedAt = now;
        }
        shownQuick = quick;
    }

    public boolean shownQuick() {
        return shownQuick;
    }

    /**
     * Decide a click. Only the entry currently in the slot counts; locked
     * slots answer from their status, ready ones are checked for expiry,
     * ownership and a recent mode change.
     */
    public Decision decide(int slot, Entry clicked, Click click, boolean quickMode, long now) {
        // This is an identity comparison. An entry from an earlier fill, or one now in another
        // slot, is ignored.
        if (clicked == null || entries.get(slot) != clicked) {
            return Decision.IGNORE;
        }
        if (click == Click.RIGHT) {
            // Right-click runs before the expiry and ownership checks, so expired or own ready
            // shulkers can still be previewed.
            return clicked.shulker && clicked.status == Status.READY
                    ? Decision.PREVIEW : Decision.IGNORE;
        }
        if (click != Click.LEFT) {
            return Decision.IGNORE;
        }
        switch (clicked.status) {
            case PROCESSING, PURCHASED -> {
                return Decision.IGNORE; // one purchase per slot per view
            }
            case UNAVAILABLE -> {
                return Decision.UNAVAILABLE;
            }
            default -> { /* READY */ }
        }
        // A listing whose expiry equals now already counts as expired.
        if (clicked.listing.expiresAt() <= now) {
            return Decision.EXPIRED;
        }
        if (clicked.own) {
            return Decision.OWN;
        }
        // Refused if the live mode differs from the drawn one, or if it flipped less than 750 ms
        // ago. For example, a flip at 10_000 and a click at 10_500 gives 500 < 750, so the click
        // is refused.
        if (quickMode != shownQuick || now - modeChangedAt < SETTLE_MILLIS) {
            return Decision.MODE_CHANGED;
        }
        if (quickMode) {
            // The slot is locked before the purchase starts, so a second left-click returns IGNORE
            // until finish().
            clicked.status = Status.PROCESSING;
            return Decision.BUY_NOW;
        }
        return Decision.CONFIRM;
    }

    /** Settle a locked slot with its pipeline outcome; false if not the current holder. */
    public boolean finish(int slot, Entry purchased, Status outcome) {
        // A slot refilled since the click holds a different Entry, so a late outcome is dropped.
        if (entries.get(slot) != purchased) {
            return false;
        }
        // The outcome may be READY, which unlocks the slot for another try.
        purchased.status = outcome;
        return true;
    }

    /** These are gone: their ready slots show "not available". */
    public List<Integer> markUnavailable(long listingId) {
        List<Integer> changed = new ArrayList<>();
        for (Map.Entry<Integer, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            // Only READY slots change, so an in-flight or completed purchase keeps its status. The
            // returned slots are the ones that need redrawing.
            if (entry.listing.id() == listingId && entry.status == Status.READY) {
                entry.status = Status.UNAVAILABLE;
                changed.add(e.getKey());
            }
        }
        return changed;
    }

    /** A purchase completed: matching slots show as purchased. */
    public void markPurchased(long listingId) {
        for (Entry entry : entries.values()) {
            if (entry.listing.id() == listingId && entry.status != Status.PURCHASED) {
                entry.status = Status.PURCHASED;
            }
        }
    }
}
