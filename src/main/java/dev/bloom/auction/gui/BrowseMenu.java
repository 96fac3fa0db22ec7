/*
 * Draws the browse screen, whose buttons edit the player's BrowseState and then either redraw or
 * hand control to the market or category menu. Changing the search, the sort or pressing reset
 * sets page back to 0, so the next market view starts on its first page.
 */
package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.market.ListingCache;
import dev.bloom.auction.text.Text;

import org.bukkit.entity.Player;

/** Search, category and sort controls. */
public final class BrowseMenu extends Menu {

    private final MarketMenu market;
    private final BrowseState state;

    public BrowseMenu(Context ctx, Player player, MarketMenu market) {
        super(ctx, player);
        this.market = market;
        // The state is looked up by the player's UUID through the context rather than owned by
        // this menu.
        this.state = ctx.browse(player.getUniqueId());
    }

    @Override
    protected ConfigTypes.MenuSpec spec() {
        return ctx.config().menu("browse");
    }

    @Override
    protected void draw() {
        ConfigTypes.MenuSpec spec = spec();
        Text.Vars vars = Text.Vars.of()
                .put("category", MarketMenu.categoryName(ctx, state))
                .put("search", state.search == null
                        ? ctx.config().menu("market").string("search-none") : state.search)
                .put("sort", ctx.config().sortNames().get(state.sort.id));

        button("search", vars, t -> {
            // A right click clears an active search; with no search active it does nothing, not
            // even a click sound.
            if (isRight(t)) {
                if (state.search != null) {
                    state.search = null;
                    state.page = 0;
                    ctx.text().send(player, "search.cleared");
                    playClick();
                    redraw();
                }
                return;
            }
            playClick();
            // A left click starts text search input through the context's search handler instead
            // of redrawing.
            ctx.search.begin(player);
        });
        button("category", vars, t -> {
            playClick();
            new CategoryMenu(ctx, player, market, this).open();
        });
        var sort = spec.button("sort");
        set(sort.slot(), icons().button(sort, vars, MarketMenu.sortLines(ctx, state.sort)), t -> {
            // A left click steps to the next sort order, a right click to the previous one.
            state.sort = isRight(t) ? state.sort.previous() : state.sort.next();
            state.page = 0;
            playClick();
            redraw();
        });
        button("reset", vars, t -> {
            state.category = "all";
            state.search = null;
            state.sort = ListingCache.Sort.NEWEST;
            state.page = 0;
            playClick();
            redraw();
        });
        button("back", vars, t -> {
            playClick();
            market.open();
        });
    }
}
