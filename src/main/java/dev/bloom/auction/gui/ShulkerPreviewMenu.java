package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigTypes;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Read-only contents view for a listed shulker box. Every shown item is a copy carrying the
 * plugin's display mark; clicks are cancelled by the menu listener like in every other Bloom menu.
 */
public final class ShulkerPreviewMenu extends Menu {

    private final ItemStack box;
    private final Runnable back;

    public ShulkerPreviewMenu(Context ctx, Player player, ItemStack box, Runnable back) {
        super(ctx, player);
        // Cloned so later changes to the caller's stack cannot alter the preview.
        this.box = box.clone();
        this.back = back;
    }

    @Override
    protected ConfigTypes.MenuSpec spec() {
        return ctx.config().menu("shulker-preview");
    }

    @Override
    protected void draw() {
        ItemStack[] contents = Icons.shulkerContents(box);
        // A shulker box holds at most 27 stacks.
        for (int i = 0; i < 27 && i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item != null && !item.getType().isAir()) {
                set(i, ctx.display.mark(item.clone()), null);
            }
        }
        button(
                "back",
                null,
                t -> {
                    playClick();
                    // Returns through the caller's runnable, which reopens whatever menu opened
                    // the preview.
                    back.run();
                });
    }
}
