/*
 * Keeps the listing cache in step with market availability events and forwards each change to
 * every online player whose open top inventory is a MarketMenu. It sends chat notices to sellers
 * who are online when a listing expires, is returned as prohibited or sells, and alerts online
 * staff holding the recovery permission about new cases. A completed sale also runs the wake
 * callback given at construction, and webhookPayload turns a Purchase into the Discord sale
 * payload.
 */
package dev.bloom.auction;

import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.discord.DiscordPayloads;
import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.domain.Purchase;
import dev.bloom.auction.gui.MarketMenu;
import dev.bloom.auction.lib.kyori.adventure.text.Component;
import dev.bloom.auction.service.MarketListener;
import dev.bloom.auction.service.Permissions;
import dev.bloom.auction.text.Text;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Notices and listing-cache membership changes. */
final class BloomEvents implements MarketListener {
    private final Context ctx;
    private final Runnable wakeWebhooks;

    BloomEvents(Context ctx, Runnable wakeWebhooks) {
        this.ctx = ctx;
        this.wakeWebhooks = wakeWebhooks;
    }

    @Override
    public void listingAvailable(Listing listing) {
        ctx.cache.add(listing);
        forEachOpenMarket(MarketMenu::listingAdded);
    }

    @Override
    public void listingUnavailable(long listingId) {
        ctx.cache.remove(listingId);
        forEachOpenMarket(menu -> menu.listingGone(listingId));
    }

    /**
     * Each player's check goes through platform.runForNow with that player, and the open inventory
     * is read inside that task, so it reflects the state when the task runs; players without a
     * MarketMenu open are skipped.
     */
    private void forEachOpenMarket(Consumer<MarketMenu> action) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            ctx.platform.runForNow(p, () -> {
                InventoryHolder holder = ctx.platform.holder(p.getOpenInventory().getTopInventory());
                if (holder instanceof MarketMenu menu) {
                    action.accept(menu);
                }
            });
        }
    }

    @Override
    public void listingExpired(Listing listing) {
        // Bukkit.getPlayer yields null for an offline seller, and then no notice is sent and
        // nothing here keeps it for later.
        Player seller = Bukkit.getPlayer(listing.sellerId());
        if (seller != null) {
            ctx.text().send(seller, "notices.expired", Text.Vars.of().put("item", itemName(listing.item())));
        }
    }

    @Override
    public void listingReturnedProhibited(Listing listing) {
        Player seller = Bukkit.getPlayer(listing.sellerId());
        if (seller != null) {
            ctx.text().send(seller, "notices.prohibited-returned",
                    Text.Vars.of().put("item", itemName(listing.item())));
        }
    }

    @Override
    public void saleCompleted(Purchase p) {
        // The webhook wake sits after the if block, so it runs whether or not the seller is
        // online.
        Player seller = Bukkit.getPlayer(p.sellerId());
        if (seller != null) {
            ctx.text().send(seller, "notices.sold", Text.Vars.of()
                    .put("item", itemName(p.item()))
                    .put("buyer", p.buyerName())
                    .put("proceeds", ctx.exact(p.proceedsMinor())));
            ctx.text().play(seller, "success");
        }
        // Wake webhook delivery right away.
        wakeWebhooks.run();
    }

    @Override
    public void recoveryCaseOpened(long caseId, String summary) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            ctx.platform.runForNow(p, () -> {
                // The permission is tested inside each scheduled task, so every player is checked
                // separately.
                if (p.hasPermission(Permissions.ADMIN_RECOVERY)) {
                    ctx.text().send(p, "notices.staff-new-case",
                            Text.Vars.of().put("case", caseId).put("summary", summary));
                }
            });
        }
    }

    /** Composes the Discord payload for a sale, or null while notifications are off. */
    @Override
    public String webhookPayload(Purchase p) {
        ConfigTypes.DiscordSettings s = ctx.config().discord();
        // Callers must handle a null result, which stands for notifications being off.
        if (!s.enabled()) {
            return null; // notifications are off
        }
        // LinkedHashMap keeps insertion order, so DiscordPayloads.sale receives the values in the
        // order they are put below.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("buyer", p.buyerName());
        values.put("seller", p.sellerName());
        values.put("item", p.item().name());
        values.put("amount", Integer.toString(p.item().amount()));
        values.put("price", ctx.exact(p.priceMinor()));
        values.put("tax", ctx.exact(p.taxMinor()));
        values.put("proceeds", ctx.exact(p.proceedsMinor()));
        values.put("transaction", p.id());
        // The channel is matched by enum name: QUICK_BUY becomes "Quick Buy" and every other
        // channel becomes "Standard".
        values.put("channel", p.channel().name().equals("QUICK_BUY") ? "Quick Buy" : "Standard");
        // completedAt may be null, and then the market clock supplies the time, which is read as
        // epoch milliseconds.
        long when = p.completedAt() != null ? p.completedAt() : ctx.market.now();
        return DiscordPayloads.sale(s, values, Instant.ofEpochMilli(when));
    }

    private Component itemName(ItemPayload payload) {
        // If the payload cannot be decoded, the stored name is used instead, and amounts above one
        // get a prefix, so an amount of 16 gives "16x " followed by the name.
        ItemStack item = ctx.codec.tryDecode(payload);
        Component name = item == null ? Component.text(payload.name()) : ctx.codec.chatName(item);
        return payload.amount() > 1 ? Component.text(payload.amount() + "x ").append(name) : name;
    }
}
