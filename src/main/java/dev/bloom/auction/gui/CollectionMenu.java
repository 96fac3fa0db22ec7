/*
 * Pages through a player's collection entries, loaded from the market store on the database
 * runner. Each load fetches one page, sized by the configured entry slots, together with the total
 * count used to compute the number of pages. The result is drawn only once the callback confirms
 * the player is online and passes the platform's ownsPlayer check. Available entries can be
 * claimed; a claim goes through the market, reports the outcome and reloads the page if the menu
 * is still open.
 */
package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.domain.CollectionEntry;
import dev.bloom.auction.domain.States;
import dev.bloom.auction.storage.MarketStore;
import dev.bloom.auction.text.Text;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player's collection entries; available ones can be claimed. */
public final class CollectionMenu extends Menu {

    private record Page(List<CollectionEntry> entries, int count) {
    }

    private final Menu back;
    /**
     * Empty until the first load completes; draw shows the configured empty item for it.
     */
    private Page data = new Page(List.of(), 0);
    private int page;
    private int pages = 1;
    /**
     * Blocks a second claim while one is still running.
     */
    private boolean pending;

    public CollectionMenu(Context ctx, Player player, Menu back) {
        super(ctx, player);
        this.back = back;
    }

    @Override
    protected ConfigTypes.MenuSpec spec() {
        return ctx.config().menu("collection");
    }

    public void load() {
        UUID owner = player.getUniqueId();
        int perPage = spec().slots("entry-slots").size();
        // Example: with 28 entry slots, page 2 reads entries 56 to 83.
        int offset = page * perPage;
        MarketStore store = ctx.market.store();
        ctx.market.runner().dbThen(owner, () -> new Page(
                        store.collection(owner, perPage, offset), store.collectionCount(owner)),
                (loaded, error) -> {
                    // The callback may run after the player quit or stopped being owned by this
                    // platform; nothing is drawn in that case.
                    if (!player.isOnline() || !ctx.platform.ownsPlayer(player)) {
                        return;
                    }
                    if (error != null) {
                        ctx.logger.warning("Could not load Collection for "
                                + player.getName() + ": " + error);
                        ctx.text().send(player, "results.error");
                        return;
                    }
                    pages = pages(loaded.count(), perPage);
                    // If claims shrank the total so that the current page lies past the end, the
                    // page is pulled back to the last one and loaded again. Example: page index 2
                    // with only 2 pages becomes index 1. Page 0 is never retried, so an empty
                    // collection still shows.
                    if (page >= pages && page > 0) {
                        page = pages - 1;
                        load();
                        return;
                    }
                    data = loaded;
                    show();
                });
    }

    @Override
    public void refresh() {
        if (isViewing()) {
            load();
        }
    }

    @Override
    protected Text.Vars titleVars() {
        return Text.Vars.of().put("page", page + 1).put("pages", pages);
    }

    @Override
    protected void draw() {
        ConfigTypes.MenuSpec spec = spec();
        List<Integer> slots = spec.slots("entry-slots");

        if (data.entries().isEmpty()) {
            var empty = spec.item("empty");
            set(empty.slot(), icons().button(empty, null), null);
        }

        DateTimeFormatter dates = DateTimeFormatter.ofPattern(
                ctx.config().menu("history").string("date-format"), Locale.ENGLISH)
                .withZone(ZoneId.systemDefault());

        for (int i = 0; i < slots.size() && i < data.entries().size(); i++) {
            CollectionEntry e = data.entries().get(i);
            boolean claimable = e.state() == States.CollectionState.AVAILABLE;

            // A reason named FOO_BAR becomes the key reasons.foo-bar.
            String reasonKey = "reasons." + e.reason().name().toLowerCase(Locale.ROOT)
                    .replace('_', '-');
            Text.Vars vars = Text.Vars.of()
                    .put("reason", spec.string(reasonKey))
                    .put("date", dates.format(Instant.ofEpochMilli(e.createdAt())));

            ItemStack icon = icons().item(e.item(),
                    spec.list(claimable ? "entry-lore" : "review-lore"), vars);
            set(slots.get(i), icon == null ? icons().unreadable(e.item()) : icon,
                    claimable && icon != null ? t -> claim(e) : null);
        }

        Text.Vars vars = titleVars();
        button("back", vars, t -> {
            playClick();
            back.open();
        });
        button("previous", vars, t -> page(-1));
        button("next", vars, t -> page(1));
        button("info", vars, null);
    }

    private void claim(CollectionEntry entry) {
        if (pending) {
            return;
        }
        pending = true;
        ctx.market.claim(player.getUniqueId(), entry.id(), entry.item())
                .whenComplete((outcome, error) -> {
                    pending = false;
                    if (!player.isOnline()) {
                        return;
                    }
                    if (error != null) {
                        ctx.text().send(player, "results.error");
                    } else {
                        ctx.report(player, outcome);
                    }
                    // Reloads after both success and failure, so the page reflects the entry's
                    // current state.
                    refresh();
                });
    }

    private void page(int delta) {
        int target = clampPage(page + delta, pages);
        if (target != page) {
            page = target;
            playPage();
            load();
        }
    }
}
