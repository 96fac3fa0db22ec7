/*
 * Pages through a target player's purchase records from the market store, filtered by a cycling
 * HistoryFilter. Each record is drawn as a purchase or a sale, depending on whether the target was
 * the buyer. Loads run on the database runner, and the callback redraws only while the viewing
 * player is online and owned by the platform. Staff view swaps the title template, and a null back
 * menu makes the back button close the inventory instead.
 */
package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.domain.Purchase;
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

/** A player's purchases and sales, optionally viewed by staff. */
public final class HistoryMenu extends Menu {

    private record Page(List<Purchase> entries, int count) {
    }

    private final UUID target;
    private final String targetName;
    private final boolean staffView;
    private final Menu back;

    /**
     * Changing the filter resets the page to 0 and reloads, since the record count differs per
     * filter.
     */
    private MarketStore.HistoryFilter filter = MarketStore.HistoryFilter.ALL;
    private Page data = new Page(List.of(), 0);
    private int page;
    private int pages = 1;

    public HistoryMenu(Context ctx, Player player, UUID target, String targetName,
                       boolean staffView, Menu back) {
        super(ctx, player);
        this.target = target;
        this.targetName = targetName;
        this.staffView = staffView;
        this.back = back;
    }

    @Override
    protected ConfigTypes.MenuSpec spec() {
        return ctx.config().menu("history");
    }

    public void load() {
        int perPage = spec().slots("entry-slots").size();
        int offset = page * perPage;
        // Copied to a local so the database task uses the filter in effect when the load was
        // requested, even if a click changes the field meanwhile.
        MarketStore.HistoryFilter f = filter;
        MarketStore store = ctx.market.store();
        // The first argument is the viewer's id, not the target's.
        ctx.market.runner().dbThen(player.getUniqueId(), () -> new Page(
                        store.history(target, f, perPage, offset), store.historyCount(target, f)),
                (loaded, error) -> {
                    if (!player.isOnline() || !ctx.platform.ownsPlayer(player)) {
                        return;
                    }
                    if (error != null) {
                        ctx.logger.warning("Could not load history: " + error);
                        ctx.text().send(player, "results.error");
                        return;
                    }
                    pages = pages(loaded.count(), perPage);
                    // If the record count shrank so that the page lies past the end, step back to
                    // the last page and reload; page 0 is kept even when there are no records.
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
        return Text.Vars.of().put("page", page + 1).put("pages", pages).put("player", targetName);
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
                spec.string("date-format"), Locale.ENGLISH).withZone(ZoneId.systemDefault());

        for (int i = 0; i < slots.size() && i < data.entries().size(); i++) {
            Purchase p = data.entries().get(i);
            // When the target was the seller, the other party is the buyer and the sale lore is
            // used.
            boolean bought = p.buyerId().equals(target);
            // Completed records are dated by their completion time; all others fall back to their
            // last update time.
            long when = p.completedAt() != null ? p.completedAt() : p.updatedAt();

            Text.Vars vars = Text.Vars.of()
                    .put("other", bought ? p.sellerName() : p.buyerName())
                    .put("price", ctx.exact(p.priceMinor()))
                    .put("tax", ctx.exact(p.taxMinor()))
                    .put("proceeds", ctx.exact(p.proceedsMinor()))
                    .put("status", spec.string("status-names." + statusKey(p.state())))
                    .put("date", dates.format(Instant.ofEpochMilli(when)))
                    .put("id_short", p.id().length() > 8 ? p.id().substring(0, 8) : p.id());

            ItemStack icon = icons().item(p.item(),
                    spec.list(bought ? "purchase-lore" : "sale-lore"), vars);
            set(slots.get(i), icon == null ? icons().unreadable(p.item()) : icon, null);
        }

        Text.Vars vars = titleVars()
                .put("filter", spec.string("filter-names." + filter.name().toLowerCase(Locale.ROOT)));

        button("back", vars, t -> {
            playClick();
            if (back != null) {
                back.open();
            } else {
                player.closeInventory();
            }
        });
        button("previous", vars, t -> page(-1));
        button("next", vars, t -> page(1));
        button("filter", vars, t -> {
            // Cycles through the filter constants in declaration order and wraps from the last
            // back to the first.
            filter = MarketStore.HistoryFilter.values()[(filter.ordinal() + 1)
                    % MarketStore.HistoryFilter.values().length];
            page = 0;
            playClick();
            load();
        });
    }

    @Override
    protected String titleTemplate() {
        return staffView ? spec().string("title-other") : spec().title();
    }

    private static String statusKey(States.PurchaseState state) {
        // Any state other than COMPLETED and RECOVERY_REQUIRED is shown as payout pending.
        return switch (state) {
            case COMPLETED -> "completed";
            case RECOVERY_REQUIRED -> "under-review";
            default -> "payout-pending";
        };
    }

    private void page(int delta) {
        // clampPage keeps the target inside the page range; when the page would not change,
        // nothing reloads and no sound plays.
        int target = clampPage(page + delta, pages);
        if (target != page) {
            page = target;
            playPage();
            load();
        }
    }
}
