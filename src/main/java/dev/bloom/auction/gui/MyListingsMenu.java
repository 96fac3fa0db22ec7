/*
 * Shows the player's own listings from the cache, paged across the configured listing slots, and
 * lets them cancel one by clicking its row twice. prepare reloads the seller's listings,
 * recomputes the page count, clamps the current page and starts a background fetch of the
 * open-listing count. draw renders the rows, the arming lore and the count and limit values used
 * by the buttons. While a cancellation is in flight, the pending flag ignores further row clicks;
 * when the future completes, the flag is cleared and refresh rebuilds the menu.
 */
package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * The player's own listings with a two-click cancellation: the first click arms the row (adding
 * extra lore to it), and a second click within five seconds cancels the listing.
 */
public final class MyListingsMenu extends Menu {

    private static final long ARM_MILLIS = 5_000L;

    private final Menu back;
    private List<Listing> listings = List.of();
    private int page;
    private int pages = 1;
    /**
     * The id of the armed listing, or -1 when none is armed; armedAt holds when it was armed.
     */
    private long armedId = -1;
    private long armedAt;
    /**
     * Set from sending a cancel request until its future completes, so a third click cannot send a
     * second cancel.
     */
    private boolean pending;

    /** Open-listing count per the backend, or {@code -1} until it has answered. */
    private int used = -1;
    /**
     * Incremented on each fetch; a reply is applied only if its captured value still equals this.
     */
    private long usedRequest;

    public MyListingsMenu(Context ctx, Player player, Menu back) {
        super(ctx, player);
        this.back = back;
    }

    @Override
    protected ConfigTypes.MenuSpec spec() {
        return ctx.config().menu("my-listings");
    }

    @Override
    protected void prepare() {
        listings = ctx.cache.bySeller(player.getUniqueId());
        pages = pages(listings.size(), spec().slots("listing-slots").size());
        page = clampPage(page, pages);
        loadUsed();
    }

    /**
     * Fetches the authoritative open-listing count from the store. Only the latest request is
     * applied; a failed fetch leaves the current value untouched.
     */
    private void loadUsed() {
        UUID id = player.getUniqueId();
        // If prepare runs twice, requests 1 and 2 are issued; a reply for request 1 that arrives
        // after request 2 was issued is dropped.
        long request = ++usedRequest;
        ctx.market.runner().dbThen(id, () -> ctx.market.store().openListingCount(id), (count, error) -> {
            if (error != null || request != usedRequest) {
                return;
            }
            // Redraws only when the count actually changed and the menu is still open.
            if (count != used) {
                used = count;
                if (isViewing()) {
                    redraw();
                }
            }
        });
    }

    @Override
    protected Text.Vars titleVars() {
        return Text.Vars.of().put("page", page + 1).put("pages", pages);
    }

    @Override
    protected void draw() {
        ConfigTypes.MenuSpec spec = spec();
        List<Integer> slots = spec.slots("listing-slots");
        long now = ctx.market.now();
        if (listings.isEmpty()) {
            ConfigTypes.ButtonSpec empty = spec.item("empty");
            set(empty.slot(), icons().button(empty, null), null);
        }
        // With 7 listing slots, page 2 starts at index 14 and shows listings 14 to 20, stopping
        // early at the end of the list.
        int from = page * slots.size();
        // The armed lore appears only within ARM_MILLIS of arming; a row armed 6 seconds ago draws
        // plain even though armedId still matches.
        boolean armedValid = now - armedAt <= ARM_MILLIS;
        for (int i = 0; i < slots.size() && from + i < listings.size(); i++) {
            Listing l = listings.get(from + i);
            List<String> lore = new ArrayList<>(ctx.config().listingLore().get("my-listings"));
            if (armedValid && armedId == l.id()) {
                lore.addAll(ctx.config().listingLore().get("my-listings-armed"));
            }
            if (Icons.isShulker(l.item())) {
                lore.addAll(ctx.config().listingLore().get("preview-hint"));
            }
            ItemStack icon = icons().listing(l.item(), lore, MarketMenu.listingVars(ctx, l, now));
            set(slots.get(i), icon != null ? icon : icons().unreadable(l.item()), t -> clickListing(l, t));
        }
        // Until the store has answered, the cached open listings stand in for the count.
        int limit = ctx.limitFor(player);
        // used is -1 before the store answers, so the max yields the cached size; afterwards the
        // larger of the two is shown.
        int current = Math.max(used, listings.size());
        // The same number goes under both "count" and "current"; a negative limit shows the
        // configured "unlimited" text instead.
        Text.Vars vars = titleVars()
                .put("count", current)
                .put("current", current)
                .put("limit", limit < 0 ? spec.string("unlimited") : Integer.toString(limit));
        button("back", vars, t -> {
            playClick();
            back.open();
        });
        button("previous", vars, t -> page(-1));
        button("next", vars, t -> page(1));
        button("info", vars, null);
        button("collection", vars, t -> new CollectionMenu(ctx, player, this).load());
    }

    private void clickListing(Listing l, ClickType type) {
        if (pending) {
            return;
        }
        // Right-click previews a shulker box without touching the cancel arming.
        if (isRight(type) && Icons.isShulker(l.item())) {
            ItemStack item = ctx.codec.tryDecode(l.item());
            if (item != null) {
                playClick();
                new ShulkerPreviewMenu(ctx, player, item, this::show).open();
            }
            return;
        }
        long now = System.currentTimeMillis();
        // A click on a different row, or on the armed row after the window has expired, only arms
        // that row and redraws to show the extra lore.
        if (armedId != l.id() || now - armedAt > ARM_MILLIS) {
            armedId = l.id();
            armedAt = now;
            ctx.text().play(player, "click");
            redraw();
            return;
        }
        // Arming is cleared before the request, so cancelling again later needs two fresh clicks.
        armedId = -1;
        pending = true;
        ctx.market.cancel(player.getUniqueId(), l.id()).whenComplete((outcome, error) -> {
            // pending is cleared before the online check, so it resets even if the player has left
            // or the call failed.
            pending = false;
            if (!player.isOnline()) {
                return;
            }
            if (error != null) {
                ctx.text().send(player, "results.error");
            } else {
                ctx.report(player, outcome);
            }
            refresh();
        });
    }

    private void page(int delta) {
        // On page 0, pressing previous clamps back to 0, so no sound plays and no refresh happens.
        int target = clampPage(page + delta, pages);
        if (target != page) {
            page = target;
            playPage();
            refresh();
        }
    }
}
