/*
 * Lists the configured categories as icons. Clicking one writes its id into the player's
 * BrowseState, resets the page to 0 and opens the market menu. The back button reopens the menu
 * passed in as back, rather than always the market.
 */
package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class CategoryMenu extends Menu {

    private final MarketMenu market;
    private final Menu back;

    public CategoryMenu(Context ctx, Player player, MarketMenu market, Menu back) {
        super(ctx, player);
        this.market = market;
        this.back = back;
    }

    @Override
    protected ConfigTypes.MenuSpec spec() {
        return ctx.config().menu("categories");
    }

    @Override
    protected void draw() {
        ConfigTypes.MenuSpec spec = spec();
        BrowseState state = ctx.browse(player.getUniqueId());

        for (ConfigTypes.CategoryDef c : ctx.config().categories()) {
            Material material = Material.matchMaterial(c.icon());
            // An icon name that matches no material, or a material that cannot be an item, falls
            // back to a chest.
            ItemStack icon = new ItemStack(material != null && material.isItem() ? material : Material.CHEST);
            ItemMeta meta = icon.getItemMeta();
            // When the item meta is null, the icon is placed without a name or lore.
            if (meta != null) {
                ctx.platform.displayName(meta,
                        ctx.text().line("<text>{name}", Text.Vars.of().put("name", c.name())));
                ctx.platform.lore(meta, ctx.text().lines(
                        spec.list(c.id().equals(state.category) ? "selected-lore" : "lore"), null));
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
                icon.setItemMeta(meta);
            }
            set(c.slot(), ctx.display.mark(icon), t -> {
                state.category = c.id();
                state.page = 0;
                playClick();
                market.open();
            });
        }
        button("back", null, t -> {
            playClick();
            back.open();
        });
    }
}
