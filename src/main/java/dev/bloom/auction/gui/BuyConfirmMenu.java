/*
 * Shows one listing with cancel and confirm buttons. Confirming builds a BuyQuote from the
 * listing's id, seller, price, item hash and item, and passes it to the market's purchase call.
 * When that future completes, the player gets a report and, if still on this screen, is returned
 * to the market menu with the outcome. A decodable shulker box listing can open a preview that
 * returns here through show.
 */
package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.domain.BuyQuote;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.domain.States;
import dev.bloom.auction.text.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The final buying decision.
 *
 * <p>Shulker boxes that can be decoded may be previewed by clicking the item.
 */
public final class BuyConfirmMenu extends Menu {

    private final Listing listing;
    private final MarketMenu back;
    /**
     * Set while a purchase is in flight, so repeated confirm clicks send only one request.
     */
    private boolean pending;

    public BuyConfirmMenu(Context ctx, Player player, Listing listing, MarketMenu back) {
        super(ctx, player);
        this.listing = listing;
        this.back = back;
    }

    @Override
    protected ConfigTypes.MenuSpec spec() {
        return ctx.config().menu("buy-confirm");
    }

    @Override
    protected void draw() {
        ConfigTypes.MenuSpec spec = spec();
        Text.Vars vars = MarketMenu.listingVars(ctx, listing, ctx.market.now());

        // Decoding may yield null; the chat name then falls back to the stored item name, and the
        // shulker preview stays disabled.
        ItemStack decoded = ctx.codec.tryDecode(listing.item());
        vars.put("item", decoded == null ? listing.item().name() : ctx.codec.chatName(decoded));

        boolean shulker = Icons.isShulker(listing.item());
        List<String> lore = new ArrayList<>(spec.list("item-lore"));
        if (shulker) {
            lore.addAll(spec.list("preview-hint"));
        }
        ItemStack icon = icons().item(listing.item(), lore, vars);
        set(spec.itemSlot(), icon == null ? icons().unreadable(listing.item()) : icon, t -> {
            if (shulker && decoded != null) {
                playClick();
                new ShulkerPreviewMenu(ctx, player, decoded, this::show).open();
            }
        });

        button("cancel", vars, t -> {
            playClick();
            back.returnFromConfirm(listing.id(), null);
        });
        button("confirm", vars, t -> confirm());
    }

    private void confirm() {
        if (pending) {
            return;
        }
        pending = true;
        BuyQuote quote = new BuyQuote(
                player.getUniqueId(), player.getName(),
                listing.id(), listing.sellerId(), listing.priceMinor(),
                listing.item().hash(), listing.item());

        ctx.market.purchase(quote, States.Channel.STANDARD).whenComplete((outcome, error) -> {
            // Cleared before the online check, so the flag is reset even if the player has left.
            pending = false;
            if (!player.isOnline()) {
                return;
            }
            if (error != null) {
                ctx.logger.warning("Purchase from menu failed unexpectedly: " + error);
                ctx.text().send(player, "results.error");
                return;
            }
            ctx.report(player, outcome);
            // Return to the market only while this screen is still open.
            if (isViewing()) {
                back.returnFromConfirm(listing.id(), outcome);
            }
        });
    }
}
