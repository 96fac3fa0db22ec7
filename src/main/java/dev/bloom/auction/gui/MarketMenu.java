/*
 * Shows one page of auction listings and acts on clicks on them. prepare() filters the cache by
 * this player's browse state, works out the page count, clamps the page and hands that page to a
 * ListingSession. draw() then records the Quick Buy mode and paints each slot from its session
 * status. Every listing click goes through clickListing, where session.decide picks one action.
 * Quick Buy locks the slot first and settles it through session.finish when the purchase future
 * completes. open() and refresh() run prepare before drawing, so the session always matches the
 * page that is drawn.
 */
package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.config.Durations;
import dev.bloom.auction.domain.BuyQuote;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.domain.States;
import dev.bloom.auction.lib.kyori.adventure.text.Component;
import dev.bloom.auction.service.Outcome;
import dev.bloom.auction.service.Permissions;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Main auction screen. Reads the {@link dev.bloom.auction.market.ListingCache}
 * snapshot, so it never waits on the database.
 *
 * <p>Left-clicking a listing opens a buy confirmation, or buys immediately
 * when Quick Buy is on; right-clicking a shulker previews its contents. The
 * Quick Buy toggle is shown to players with {@code bloomah.quickbuy}.
 */
public final class MarketMenu extends Menu {
    /**
     * Browse filters and page for this player, taken from the context. This menu rewrites page and
     * may reset category.
     */
    private final BrowseState state;
    private final ListingSession session;
    /**
     * Page count from the last prepare(), never below 1. page() and prepare() clamp against it.
     */
    private int pages = 1;

    public MarketMenu(Context ctx, Player player) {
        super(ctx, player);
        this.state = ctx.browse(player.getUniqueId());
        this.session = new ListingSession(player.getUniqueId());
    }

    @Override protected ConfigTypes.MenuSpec spec() {
        return ctx.config().menu("market");
    }

    @Override protected void prepare() {
        List<Listing> matching = ctx.cache.query(
                state.category, state.search, state.sort,
                ctx.market.now(), null);
        List<Integer> slots = spec().slots("listing-slots");
        // For example, 46 matches over 21 slots gives (46+20)/21 = 3 pages, and 0 matches still
        // gives 1.
        pages = pages(matching.size(), slots.size());
        state.page = clampPage(state.page, pages);

        // On page 2 with 21 slots, start is 42 and subList(42, 46) yields 4 listings. The Math.min
        // bounds keep an empty or short result from throwing.
        int start = state.page * slots.size();
        List<Listing> page = matching.subList(
                Math.min(start, matching.size()),
                Math.min(start + slots.size(), matching.size()));
        // fill clears the previous entries, so slots beyond the page length hold no entry and draw
        // nothing.
        session.fill(slots, page);
    }

    @Override protected dev.bloom.auction.text.Text.Vars titleVars() {
        return dev.bloom.auction.text.Text.Vars.of()
                .put("page", state.page + 1)
                .put("pages", pages);
    }

    @Override protected void draw() {
        var spec = spec();
        // Read once, so the session record and the lore chosen through shownQuick() agree for this
        // draw.
        boolean quick = ctx.quickBuy(player);
        // Record the mode this view shows (settle tracking); the icons follow it.
        session.shown(quick, !drawingNewWindow(), ctx.market.now());

        if (session.isEmpty()) {
            var empty = spec.item("empty");
            set(empty.slot(), icons().button(empty, null), null);
        }

        // markUnavailable only changes entry statuses, not the map, so it is safe inside this loop
        // over the unmodifiable view.
        for (var e : session.entries().entrySet()) {
            var entry = e.getValue();
            // A listing the cache no longer holds is shown as unavailable.
            if (entry.status() == ListingSession.Status.READY
                    && ctx.cache.get(entry.listing().id()) == null) {
                // Marked before drawSlot so this slot, and any other slot holding the same
                // listing, draws as unavailable.
                session.markUnavailable(entry.listing().id());
            }
            drawSlot(e.getKey(), entry);
        }

        // categoryName may reset state.category to "all" as a side effect of building these
        // variables.
        var vars = titleVars()
                .put("category", categoryName(ctx, state))
                .put("search", state.search == null ? spec.string("search-none") : state.search)
                .put("sort", ctx.config().sortNames().get(state.sort.id));
        button("previous", vars, t -> page(-1));
        button("next", vars, t -> page(1));
        button("my-listings", vars, t -> {
            playClick();
            new MyListingsMenu(ctx, player, this).open();
        });
        button("collection", vars, t -> new CollectionMenu(ctx, player, this).load());
        button("browse", vars, t -> {
            playClick();
            new BrowseMenu(ctx, player, this).open();
        });
        button("history", vars, t -> new HistoryMenu(ctx, player, player.getUniqueId(),
                player.getName(), false, this).load());

        // Both toggle states use the slot of the quick-buy-off button, so the icon swaps in place.
        if (player.hasPermission(Permissions.QUICKBUY)) {
            var toggle = spec.button("quick-buy-off");
            var visible = quick ? spec.item("quick-buy-on") : toggle;
            set(toggle.slot(), icons().button(visible, vars), t -> toggleQuickBuy());
        }
    }

    private void drawSlot(int slot, ListingSession.Entry entry) {
        var spec = spec();
        switch (entry.status()) {
            // Processing and purchased slots get no action. Unavailable slots keep one so a click
            // can send the "not available" message.
            case PROCESSING -> set(slot, icons().button(spec.item("processing"), null), null);
            case PURCHASED -> set(slot, icons().button(spec.item("purchased"), null), null);
            case UNAVAILABLE -> set(slot, icons().button(spec.item("unavailable"), null),
                    t -> clickListing(slot, entry, t));
            case READY -> {
                var l = entry.listing();
                long now = ctx.market.now();
                // Copied into a new list so that adding the preview hint never changes the
                // configured lore list. loreKey uses the mode the view shows, not a fresh read.
                var lore = new java.util.ArrayList<>(
                        ctx.config().listingLore().get(loreKey(entry, session.shownQuick(), now)));
                // Previewable shulkers advertise the right-click.
                if (entry.shulker()) {
                    lore.addAll(ctx.config().listingLore().get("preview-hint"));
                }
                // Icons.listing returns null when the stored payload cannot be decoded.
                ItemStack icon = icons().listing(l.item(), lore, listingVars(ctx, l, now));
                if (icon == null) {
                    // Stored bytes no longer decode: quarantine the listing and
                    // show the slot as unavailable.
                    ctx.cache.remove(l.id());
                    ctx.market.quarantineUnreadable(l,
                            "could not be decoded while drawing the market");
                    session.markUnavailable(l.id());
                    set(slot, icons().button(spec.item("unavailable"), null),
                            t -> clickListing(slot, entry, t));
                    return;
                }
                set(slot, icon, t -> clickListing(slot, entry, t));
            }
        }
    }

    /** Lore key for a listing, highest-priority state first. */
    static String loreKey(ListingSession.Entry entry, boolean quickNow, long now) {
        // Expiry wins over ownership, which wins over mode, the same order decide() checks in. So
        // your own expired listing shows "market-expired".
        if (entry.listing().expiresAt() <= now) {
            return "market-expired";
        }
        if (entry.own()) {
            return "market-own";
        }
        return quickNow ? "market-quick" : "market";
    }

    private void toggleQuickBuy() {
        // redraw() only runs when the setting was stored. It draws with drawingNewWindow false, so
        // the flip starts the settle window and a click right after it is refused.
        boolean enable = !ctx.quickBuy(player);
        if (ctx.setQuickBuy(player, enable)) {
            redraw();
        }
    }

    /** The viewer's Quick Buy setting changed elsewhere. */
    public void quickBuyChanged() {
        if (isViewing()) redraw();
    }

    /** A known listing sold, expired, or was returned elsewhere. */
    public void listingGone(long listingId) {
        // Only the slots that changed are redrawn. When the view is closed, the session still
        // records the change.
        List<Integer> changed = session.markUnavailable(listingId);
        if (!changed.isEmpty() && isViewing()) {
            for (int slot : changed) drawSlot(slot, session.entries().get(slot));
        }
    }

    /** A listing was added: an empty view reopens if its filter now matches something. */
    public void listingAdded() {
        // Only a viewed, empty page reacts. open() reruns prepare and opens a fresh window, which
        // also clears the settle window.
        if (!session.isEmpty() || !isViewing()) {
            return;
        }
        if (!ctx.cache.query(state.category, state.search, state.sort,
                ctx.market.now(), null).isEmpty()) {
            open();
        }
    }

    /** A confirm flow closed and handed this viewer back. */
    void returnFromConfirm(long listingId, Outcome outcome) {
        // A null outcome leaves every status as it was. show() reopens a fresh window without
        // prepare(), so the same entries come back with their updated statuses.
        if (outcome != null) {
            switch (outcome.code()) {
                case PURCHASED, PURCHASED_PARTLY_TO_COLLECTION ->
                        session.markPurchased(listingId);
                case NOT_AVAILABLE, QUOTE_CHANGED -> session.markUnavailable(listingId);
                default -> { }
            }
        }
        show();
    }

    private void page(int delta) {
        // On the first or last page the clamp returns the same page, so no sound plays and nothing
        // reopens.
        int next = clampPage(state.page + delta, pages);
        if (next == state.page) {
            return;
        }
        state.page = next;
        playPage();
        open();
    }

    private void clickListing(int slot, ListingSession.Entry entry,
                              org.bukkit.event.inventory.ClickType type) {
        // Only plain left and right clicks count. Shift and other clicks become OTHER, which
        // decide ignores.
        var click = switch (type) {
            case LEFT -> ListingSession.Click.LEFT;
            case RIGHT -> ListingSession.Click.RIGHT;
            default -> ListingSession.Click.OTHER;
        };
        // decide also ignores the click unless this entry is still the session's entry for the
        // slot, so a click queued before a refill does nothing.
        var decision = session.decide(slot, entry, click,
                ctx.quickBuy(player), ctx.market.now());
        var l = entry.listing();
        switch (decision) {
            case PREVIEW -> {
                // The payload is decoded again here. If it fails, the click silently does nothing.
                ItemStack shulker = ctx.codec.tryDecode(l.item());
                if (shulker != null) {
                    playClick();
                    new ShulkerPreviewMenu(ctx, player, shulker, this::show).open();
                }
            }
            case OWN -> {
                ctx.text().send(player, "results.own-listing");
                ctx.text().play(player, "error");
            }
            case UNAVAILABLE -> {
                ctx.text().send(player, "results.not-available");
                ctx.text().play(player, "error");
            }
            case EXPIRED -> {
                // Redraw so the slot shows the expired lore.
                ctx.text().send(player, "results.not-available");
                ctx.text().play(player, "error");
                // The entry is still READY, so drawSlot now picks the "market-expired" lore.
                drawSlot(slot, entry);
            }
            case MODE_CHANGED -> {
                ctx.text().send(player, "quick-buy.mode-changed");
                ctx.text().play(player, "error");
                // The redraw passes sameWindow as true to shown(). The icons catch up with the
                // current mode and a fresh settle period begins.
                redraw();
            }
            case CONFIRM -> {
                // Re-check the cache before opening the confirmation.
                if (ctx.cache.get(l.id()) == null) {
                    // Marks every slot showing this listing as unavailable and redraws those
                    // slots.
                    listingGone(l.id());
                    ctx.text().send(player, "results.not-available");
                    ctx.text().play(player, "error");
                    return;
                }
                playClick();
                new BuyConfirmMenu(ctx, player, l, this).open();
            }
            case BUY_NOW -> buyNow(slot, entry);
            case IGNORE -> {}
        }
    }

    private void buyNow(int slot, ListingSession.Entry entry) {
        // The slot is locked as processing until the purchase completes, so
        // the same listing cannot be bought twice from this view.
        drawSlot(slot, entry); // flip to "processing"
        Listing l = entry.listing();
        // The quote is built from the listing as drawn, including its price and item hash, not
        // from a fresh cache read.
        BuyQuote quote = new BuyQuote(player.getUniqueId(), player.getName(),
                l.id(), l.sellerId(), l.priceMinor(), l.item().hash(), l.item());

        ctx.market.purchase(quote, States.Channel.QUICK_BUY).whenComplete((out, ex) -> {
            ListingSession.Status settled;
            // With an exception there is no outcome to report, so only a generic error message is
            // sent.
            if (ex != null) {
                // Unexpected failure: show the slot as unavailable.
                ctx.logger.warning("Quick Buy failed unexpectedly: " + ex);
                settled = ListingSession.Status.UNAVAILABLE;
                if (player.isOnline()) {
                    ctx.text().send(player, "results.error");
                }
            } else {
                // Codes needing staff lock the slot as unavailable. Any other unlisted code
                // returns it to READY so the player can click again.
                settled = switch (out.code()) {
                    case PURCHASED, PURCHASED_PARTLY_TO_COLLECTION ->
                            ListingSession.Status.PURCHASED;
                    case NOT_AVAILABLE, QUOTE_CHANGED, OWN_LISTING ->
                            ListingSession.Status.UNAVAILABLE;
                    default -> out.code().needsStaff()
                            ? ListingSession.Status.UNAVAILABLE
                            : ListingSession.Status.READY;
                };
                if (player.isOnline()) {
                    ctx.report(player, out);
                }
            }
            // finish fails when the page was refilled while the purchase ran, so an outdated slot
            // is never drawn over the new content.
            if (session.finish(slot, entry, settled) && isViewing()) {
                drawSlot(slot, entry);
            }
        });
    }

    /**
     * The loop also remembers the display name of the "all" definition. If none exists, the
     * literal "all" is returned. For example, a removed category "tools" resets the filter to
     * "all" and returns the name of the "all" entry.
     */
    static String categoryName(Context ctx, BrowseState s) {
        String all = "all";
        for (var def : ctx.config().categories()) {
            if (def.id().equals(s.category)) {
                return def.name();
            }
            if (def.id().equals("all")) {
                all = def.name();
            }
        }
        // The configured category vanished: back to "All" rather than
        // silently showing an empty filter.
        s.category = "all";
        return all;
    }

    /**
     * The time shown is the remaining milliseconds, expiresAt minus now, formatted by Durations.
     */
    static dev.bloom.auction.text.Text.Vars listingVars(Context ctx, Listing l, long now) {
        return dev.bloom.auction.text.Text.Vars.of()
                .put("seller", l.sellerName())
                .put("amount", l.item().amount())
                .put("price", ctx.price(l.priceMinor()))
                .put("price_exact", ctx.exact(l.priceMinor()))
                .put("time", Durations.format(l.expiresAt() - now));
    }

    /** Sort button lore: every mode, the active one marked. */
    static List<Component> sortLines(
            Context ctx, dev.bloom.auction.market.ListingCache.Sort current) {
        // One line per sort mode in enum order. Only the current mode uses the selected template.
        var lines = new java.util.ArrayList<Component>();
        for (var mode : dev.bloom.auction.market.ListingCache.Sort.values()) {
            String name = ctx.config().sortNames().get(mode.id);
            String template = mode == current
                    ? ctx.config().sortOptionSelected() : ctx.config().sortOption();
            lines.add(ctx.text().line(template, dev.bloom.auction.text.Text.Vars.of().put("name", name)));
        }
        return lines;
    }
}
