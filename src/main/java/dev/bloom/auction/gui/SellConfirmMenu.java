/*
 * Shows a sell quote for the seller to confirm: draw renders the item with price, duration, fee,
 * tax and proceeds values and wires the cancel and confirm buttons. The finished flag ensures the
 * outcome happens at most once. Cancel, confirm and closing the inventory each set it, so closing
 * after a button sends no extra cancellation message, and a repeated confirm does nothing. Confirm
 * closes the menu and asks the market to create the listing with the player's current limit, then
 * reports the outcome when the future completes, provided the player is still online.
 */
package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.config.Durations;
import dev.bloom.auction.domain.SellQuote;
import dev.bloom.auction.service.Outcome;
import dev.bloom.auction.text.Text;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The listing summary, shown as the item itself with price, duration, fee, tax and expected
 * proceeds, so the seller can check it before confirming.
 */
public final class SellConfirmMenu extends Menu {

    private final SellQuote quote;
    private boolean finished;

    public SellConfirmMenu(Context ctx, Player player, SellQuote quote) {
        super(ctx, player);
        this.quote = quote;
    }

    @Override
    protected ConfigTypes.MenuSpec spec() {
        return ctx.config().menu("sell-confirm");
    }

    @Override
    protected void draw() {
        ConfigTypes.MenuSpec spec = spec();
        String none = spec.string("none");
        // Basis points become a percent by moving the point two places: 1250 gives 12.5 and 500
        // gives 5; zero or negative shows the "none" text.
        String taxRule =
                quote.taxBasisPoints() <= 0
                        ? none
                        : spec.string("tax-rule")
                                .replace(
                                        "{percent}",
                                        BigDecimal.valueOf(quote.taxBasisPoints(), 2)
                                                .stripTrailingZeros()
                                                .toPlainString());
        // A fee of zero shows the "none" text rather than a formatted amount.
        Text.Vars vars =
                Text.Vars.of()
                        .put("amount", quote.item().amount())
                        .put("price_exact", ctx.exact(quote.priceMinor()))
                        .put("duration", Durations.format(quote.durationMillis()))
                        .put("fee", quote.feeMinor() > 0 ? ctx.exact(quote.feeMinor()) : none)
                        .put("tax_rule", taxRule)
                        .put("proceeds", ctx.exact(quote.expectedProceedsMinor()));
        // If the item cannot be rendered, an unreadable placeholder fills the slot instead.
        ItemStack icon = icons().item(quote.item(), spec.list("item-lore"), vars);
        set(spec.itemSlot(), icon != null ? icon : icons().unreadable(quote.item()), null);
        button(
                "cancel",
                vars,
                t -> {
                    // Set before closing the inventory, so the close handler does not send a
                    // second cancellation message.
                    finished = true;
                    player.closeInventory();
                    ctx.text().send(player, "sell.cancelled");
                    ctx.text().play(player, "click");
                });
        button("confirm", vars, t -> confirm());
    }

    private void confirm() {
        if (finished) {
            return;
        }
        // Set before the inventory closes, so closed() treats the close as part of confirming
        // rather than as a cancellation.
        finished = true;
        // The limit is read now, while the player is known to be online, and passed with the
        // quote.
        int limit = ctx.limitFor(player);
        player.closeInventory();
        ctx.market
                .createListing(quote, limit)
                .whenComplete(
                        (Outcome outcome, Throwable error) -> {
                            // If the player left before the listing finished, nothing is reported.
                            if (!player.isOnline()) {
                                return;
                            }
                            if (error != null) {
                                ctx.logger.warning("Listing failed unexpectedly: " + error);
                                ctx.text().send(player, "results.error");
                                return;
                            }
                            ctx.report(player, outcome);
                        });
    }

    @Override
    public void closed() {
        // Closing the menu without pressing either button counts as a cancellation and is reported
        // once.
        if (!finished) {
            finished = true;
            ctx.text().send(player, "sell.cancelled");
        }
    }
}
