/*
 * Handles the /ah player command and its tab completion. onCommand lowercases the first argument
 * and answers "help" for any sender. Every other subcommand needs a player with the use permission
 * and a market that is not starting, and is then routed to a menu, the sell flow, the quick-buy
 * setting or a search. Selling has two stages: sell checks the price, the state gates, the held
 * item and the allowed-item rule on the calling thread, then asks the store for the player's open
 * listing count through the market runner. The callback calls openConfirmation, which repeats the
 * gates and item checks before it builds a SellQuote and opens the confirm menu.
 */
package dev.bloom.auction.command;

import dev.bloom.auction.Context;
import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.domain.SellQuote;
import dev.bloom.auction.gui.CollectionMenu;
import dev.bloom.auction.gui.HistoryMenu;
import dev.bloom.auction.gui.MarketMenu;
import dev.bloom.auction.gui.MyListingsMenu;
import dev.bloom.auction.gui.SellConfirmMenu;
import dev.bloom.auction.money.FeeMath;
import dev.bloom.auction.money.MoneyParser;
import dev.bloom.auction.service.MarketRules;
import dev.bloom.auction.service.MarketService;
import dev.bloom.auction.service.Outcome;
import dev.bloom.auction.service.Permissions;
import dev.bloom.auction.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class AhCommand implements CommandExecutor, TabCompleter {

    /**
     * These lists only feed tab completion, in this order; the actual routing is the switch in
     * onCommand.
     */
    private static final List<String> SUBCOMMANDS = List.of("sell", "listings", "collection", "history", "quickbuy", "search", "help");
    private static final List<String> QUICKBUY_OPTIONS = List.of("on", "off", "toggle");

    private final Context ctx;

    public AhCommand(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Text text = ctx.text();
        // With no arguments sub is "", which the switch routes to the market menu; lowercasing
        // with Locale.ROOT lets "SELL" match "sell" whatever the server's default locale is.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        // Help works for the console too.
        if (sub.equals("help")) {
            text.sendLines(sender, "help");
            return true;
        }

        if (!(sender instanceof Player player)) {
            text.send(sender, "general.players-only");
            return true;
        }
        if (!player.hasPermission(Permissions.USE)) {
            text.send(player, "general.no-permission");
            return true;
        }
        // Only STARTING is refused here, so other statuses still reach the menus; sell applies its
        // own OPEN check through earlyRefusal.
        if (ctx.market.status() == MarketService.Status.STARTING) {
            text.send(player, "general.not-ready");
            return true;
        }

        switch (sub) {
            case "" -> new MarketMenu(ctx, player).open();
            case "sell" -> sell(player, args);
            // Each of these menus is built with a new MarketMenu instance as its last constructor
            // argument.
            case "listings" -> new MyListingsMenu(ctx, player, new MarketMenu(ctx, player)).open();
            case "collection" -> new CollectionMenu(ctx, player, new MarketMenu(ctx, player)).load();
            case "history" -> new HistoryMenu(ctx, player, player.getUniqueId(), player.getName(), false, new MarketMenu(ctx, player)).load();
            case "quickbuy" -> quickBuy(player, args);
            // Every argument after "search" is joined with single spaces; with only "/ah search",
            // copyOfRange(args, 1, 1) is empty and the query is "".
            case "search" -> ctx.search.apply(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            default -> text.send(player, "general.unknown-command");
        }
        return true;
    }

    private void quickBuy(Player player, String[] args) {
        Text text = ctx.text();
        // args[0] is "quickbuy", so a length of 1 means no option was given.
        if (args.length == 1) {
            // Bare /ah quickbuy opens the market and reports the current setting.
            new MarketMenu(ctx, player).open();
            text.send(player, ctx.quickBuy(player) ? "quick-buy.status-on" : "quick-buy.status-off");
            return;
        }
        if (args.length != 2) {
            text.send(player, "quick-buy.usage");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "on" -> ctx.setQuickBuy(player, true);
            case "off" -> ctx.setQuickBuy(player, false);
            // Toggle reads the stored preference from quickBuyPrefs and writes its negation.
            case "toggle" -> ctx.setQuickBuy(player, !ctx.quickBuyPrefs.isOn(player.getUniqueId()));
            default -> text.send(player, "quick-buy.usage");
        }
    }

    private void sell(Player player, String[] args) {
        Text text = ctx.text();
        if (!player.hasPermission(Permissions.SELL)) {
            text.send(player, "general.no-permission");
            return;
        }
        // Exactly "sell <price>" is expected; a price typed with spaces arrives as extra arguments
        // and gets the usage message.
        if (args.length != 2) {
            text.send(player, "sell.usage");
            return;
        }
        MarketRules rules = ctx.rules();
        // On success the parser returns the price as a long in minor units, following the money
        // rules; shorthand input is accepted only when the settings allow it.
        MoneyParser.Result parsed = MoneyParser.parse(args[1], rules.money(), ctx.config().settings().allowShorthand());
        if (!parsed.ok()) {
            // Each parse error has its own message; any other error code sends nothing, but the
            // error sound below still plays.
            switch (parsed.error()) {
                case EMPTY, MALFORMED -> text.send(player, "sell.price-malformed");
                case NOT_POSITIVE -> text.send(player, "sell.price-not-positive");
                case TOO_PRECISE -> text.send(player, "sell.price-too-precise",
                        Text.Vars.of().put("digits", rules.money().effectiveDigits()));
                case TOO_LARGE -> text.send(player, "sell.price-too-high",
                        Text.Vars.of().put("price", ctx.exact(rules.maxPriceMinor())));
                default -> {
                }
            }
            text.play(player, "error");
            return;
        }
        long price = parsed.minor();
        // Both bounds are inclusive: a price equal to minPriceMinor or maxPriceMinor passes.
        if (price < rules.minPriceMinor()) {
            text.send(player, "sell.price-too-low", Text.Vars.of().put("price", ctx.exact(rules.minPriceMinor())));
            text.play(player, "error");
            return;
        }
        if (price > rules.maxPriceMinor()) {
            text.send(player, "sell.price-too-high", Text.Vars.of().put("price", ctx.exact(rules.maxPriceMinor())));
            text.play(player, "error");
            return;
        }

        // Cheap state gates before we hit the database.
        Outcome.Code refusal = earlyRefusal(player, rules);
        if (refusal != null) {
            ctx.report(player, Outcome.of(refusal));
            return;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType().isAir()) {
            text.send(player, "sell.empty-hand");
            text.play(player, "error");
            return;
        }
        // The codec is given a clone, so encoding works on a copy and not on the stack the player
        // holds.
        if (!rules.itemAllowed().test(ctx.codec.encode(held.clone()))) {
            text.send(player, "sell.item-prohibited", Text.Vars.of().put("item", ctx.codec.chatName(held)));
            text.play(player, "error");
            return;
        }

        // Per-player listing cap.
        int limit = ctx.limitFor(player);
        UUID id = player.getUniqueId();
        // dbThen runs the count query for this player and hands the callback either a count or an
        // error.
        ctx.market.runner().dbThen(id, () -> ctx.market.store().openListingCount(id), (count, error) -> {
            // The reply can arrive after the player has left or is no longer owned by this
            // platform, and in that case it is dropped without a message.
            if (!player.isOnline() || !ctx.platform.ownsPlayer(player)) {
                return;
            }
            if (error != null) {
                ctx.report(player, Outcome.of(Outcome.Code.ERROR));
                return;
            }
            // With a limit of 5, a count of 4 goes on to confirmation and a count of 5 is refused.
            if (limit >= 0 && count >= limit) {
                ctx.sendLimitReached(player, count, limit);
                return;
            }
            openConfirmation(player, price);
        });
    }

    /** The cheap state gates shared by every entry path. */
    private Outcome.Code earlyRefusal(Player player, MarketRules rules) {
        // The order decides which refusal is shown when several apply: a closed market comes
        // first, then a block, then creative mode.
        if (ctx.market.status() != MarketService.Status.OPEN) {
            return Outcome.Code.MARKET_CLOSED;
        }
        if (ctx.market.isBlocked(player.getUniqueId())) {
            return Outcome.Code.BLOCKED;
        }
        // Creative mode is refused only when the blockCreative rule is on.
        if (rules.blockCreative() && player.getGameMode() == GameMode.CREATIVE) {
            return Outcome.Code.CREATIVE_BLOCKED;
        }
        return null;
    }

    private void openConfirmation(Player player, long price) {
        MarketRules rules = ctx.rules();
        // Re-check the state gates after the asynchronous count lookup.
        Outcome.Code refusal = earlyRefusal(player, rules);
        if (refusal != null) {
            ctx.report(player, Outcome.of(refusal));
            return;
        }
        // The hand is read again because it may have changed during the lookup; the quote uses
        // this stack, not the one checked in sell.
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            ctx.text().send(player, "sell.empty-hand");
            return;
        }
        // The item is encoded once here and used both for the rule test and for the quote.
        ItemPayload item = ctx.codec.encode(hand.clone());
        if (!rules.itemAllowed().test(item)) {
            // Re-check the prohibited list at confirmation time.
            ctx.report(player, Outcome.of(Outcome.Code.ITEM_PROHIBITED));
            return;
        }

        long granularity = rules.money().granularity();
        // The fee and the tax are both computed from the same price and money granularity; the
        // quote stores the tax rate in basis points next to the computed tax.
        long fee = FeeMath.listingFee(price, rules.fees(), granularity);
        int taxBp = rules.fees().taxBasisPoints();
        long tax = FeeMath.salesTax(price, taxBp, granularity);

        // Each quote gets a random id and records the selected hotbar slot, the listing duration
        // and the market clock at the time it was created.
        SellQuote quote = new SellQuote(
                UUID.randomUUID(), player.getUniqueId(), player.getName(),
                player.getInventory().getHeldItemSlot(), item,
                price, fee, taxBp, tax,
                rules.durationMillis(), ctx.market.now());

        ctx.text().play(player, "open");
        new SellConfirmMenu(ctx, player, quote).open();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only subcommands that start with the typed prefix and that the sender may use are
        // suggested; an empty prefix lists every permitted one.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String s : SUBCOMMANDS) {
                if (s.startsWith(prefix) && allowed(sender, s)) {
                    out.add(s);
                }
            }
            return out;
        }
        // Options are suggested only for the second argument after "quickbuy", and only to senders
        // with the QUICKBUY permission.
        if (args.length == 2 && args[0].equalsIgnoreCase("quickbuy") && sender.hasPermission(Permissions.QUICKBUY)) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return QUICKBUY_OPTIONS.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        return List.of();
    }

    private static boolean allowed(CommandSender sender, String sub) {
        // Help is always suggested, sell needs the SELL permission, and every other subcommand
        // needs USE.
        return switch (sub) {
            case "sell" -> sender.hasPermission(Permissions.SELL);
            case "help" -> true;
            default -> sender.hasPermission(Permissions.USE);
        };
    }
}
