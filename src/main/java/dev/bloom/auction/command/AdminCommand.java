/*
 * Routes /ahadmin subcommands through the Sub table. onCommand matches the first argument to a
 * constant, checks its node and the market's startup status, checks the argument count against min
 * and max, then run dispatches, and any count mismatch or false from run prints that subcommand's
 * usage line. Database reads go through read and future-based actions through then; both end in
 * finish, which passes the value to the reply or shows the error. Tab completion filters the same
 * table by the same nodes, and listings and cases share number and offset to cut pages of PAGE
 * rows.
 */
package dev.bloom.auction.command;

import dev.bloom.auction.BloomAuctionPlugin;
import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigMaintenance;
import dev.bloom.auction.config.Durations;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.domain.RecoveryCase;
import dev.bloom.auction.domain.States;
import dev.bloom.auction.gui.HistoryMenu;
import dev.bloom.auction.service.MarketService;
import dev.bloom.auction.service.Permissions;
import dev.bloom.auction.service.RecoveryService;
import dev.bloom.auction.storage.MarketStore;
import dev.bloom.auction.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /ahadmin. Each subcommand needs its own bloomah.admin.* node; the console may run all of
 * them except history. Database reads run on the database thread and reply on the sender's thread.
 */
public final class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Rows per page for listings and cases; offset clamps the page so that offset plus this still
     * fits an int.
     */
    private static final int PAGE = 10;
    /**
     * Accepted first arguments of cases, also offered by tab completion; all but "all" are
     * upper-cased and passed to CaseStatus.valueOf, so each must match a constant name.
     */
    private static final List<String> CASE_FILTERS = List.of("open", "resolving", "resolved", "all");

    /** Subcommands in help order, with their node, the argument counts they take and their usage. */
    private enum Sub {
        INFO(Permissions.ADMIN_INFO, 0, 0, "info"),
        PAUSE(Permissions.ADMIN_PAUSE, 0, -1, "pause [reason…]"),
        RESUME(Permissions.ADMIN_PAUSE, 0, 0, "resume"),
        RELOAD(Permissions.ADMIN_RELOAD, 0, 0, "reload"),
        THEME(Permissions.ADMIN_THEME, 2, 2, "theme apply <preset>"),
        BACKUP(Permissions.ADMIN_BACKUP, 0, 0, "backup"),
        SELFTEST(Permissions.ADMIN_SELFTEST, 0, 0, "selftest"),
        LISTINGS(Permissions.ADMIN_LISTINGS, 0, 2, "listings [player] [page]"),
        /**
         * A min of 2 with max -1 means the id plus at least one reason word; "remove 12" alone has
         * one argument and gets the usage line.
         */
        REMOVE(Permissions.ADMIN_REMOVE, 2, -1, "remove <id> <reason…>"),
        CONFISCATE(Permissions.ADMIN_CONFISCATE, 2, -1, "confiscate <id> <reason…>"),
        HISTORY(Permissions.ADMIN_HISTORY, 1, 1, "history <player>"),
        BLOCK(Permissions.ADMIN_BLOCK, 2, -1, "block <player> <reason…>"),
        UNBLOCK(Permissions.ADMIN_BLOCK, 1, 1, "unblock <player>"),
        BLOCKS(Permissions.ADMIN_BLOCK, 0, 0, "blocks"),
        CASES(Permissions.ADMIN_RECOVERY, 0, 2, "cases [open|resolving|resolved|all] [page]"),
        CASE(Permissions.ADMIN_RECOVERY, 1, 1, "case <id>"),
        RESOLVE(Permissions.ADMIN_RECOVERY, 3, -1, "resolve <id> <action> <reason…>"),
        WEBHOOK(Permissions.ADMIN_RECOVERY, 1, 1, "webhook retry");

        /**
         * Checked by onCommand, help and onTabComplete alike; several constants share one node, so
         * granting it enables the whole group.
         */
        final String node;
        /**
         * Counts the arguments after the subcommand name, not the name itself.
         */
        final int min;
        /** -1 for a trailing free-text reason. */
        final int max;
        final String usage;

        Sub(String node, int min, int max, String usage) {
            this.node = node;
            this.min = min;
            this.max = max;
            this.usage = usage;
        }

        /**
         * Compared with the lower-cased first argument and offered as the tab suggestion, so
         * typing is case-insensitive.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final BloomAuctionPlugin plugin;
    private final Context ctx;

    public AdminCommand(BloomAuctionPlugin plugin, Context ctx) {
        this.plugin = plugin;
        this.ctx = ctx;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Text text = ctx.text();
        // With no arguments raw is empty, which matches no id, so help lists the commands without
        // an unknown-subcommand line.
        String raw = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        Sub sub = Arrays.stream(Sub.values()).filter(s -> s.id().equals(raw)).findFirst().orElse(null);
        if (sub == null) {
            help(sender, label, raw);
            return true;
        }
        // The node is checked before the startup status, so a sender without it is never told
        // whether the market is starting.
        if (!sender.hasPermission(sub.node)) {
            text.sendRaw(sender, "<danger>You don't have permission to use /{label} {sub}.",
                    Text.Vars.of().put("label", label).put("sub", sub.id()));
            return true;
        }
        // Only info is answered while startup recovery runs; everything else waits for the market.
        if (sub != Sub.INFO && ctx.market.status() == MarketService.Status.STARTING) {
            text.sendRaw(sender, "<warm>Bloom is still starting.</warm> <text>Try again in a moment.", null);
            return true;
        }
        // Because the comparison short-circuits, run is only reached when the count fits, so it
        // can read args up to index min without bounds checks. Example: "block Steve" gives given
        // = 1, below BLOCK's min of 2, so the usage line is sent and run is never called.
        int given = args.length - 1;
        if (given < sub.min || (sub.max >= 0 && given > sub.max) || !run(sub, sender, args)) {
            text.sendRaw(sender, "<warm>Usage:</warm> <text>/{label} {usage}",
                    Text.Vars.of().put("label", label).put("usage", sub.usage));
        }
        return true;
    }

    /** Runs a subcommand whose argument count fits; false when an argument is malformed. */
    private boolean run(Sub sub, CommandSender sender, String[] args) {
        Text text = ctx.text();
        switch (sub) {
            case INFO -> info(sender);
            case PAUSE -> {
                // Without typed words the reason names the actor, "Console" for the console.
                String reason = args.length > 1 ? rest(args, 1) : "Paused by " + actorName(sender);
                ctx.market.pause(reason);
                text.sendRaw(sender, "<warm>Marketplace paused:</warm> <text>{reason}", Text.Vars.of().put("reason", reason));
            }
            case RESUME -> {
                // False means the market was not paused, so nothing is logged.
                if (!ctx.market.resume()) {
                    text.sendRaw(sender, "<text>The marketplace is not paused.", null);
                    return true;
                }
                ctx.logger.info(actorName(sender) + " resumed the marketplace.");
                text.sendRaw(sender, "<success>Marketplace open.", null);
                // The market opens anyway; this only warns that trades stay refused without an
                // economy.
                if (!plugin.economyReady()) {
                    text.sendRaw(sender, "<warm>No economy provider is available, so trades are still refused.", null);
                }
            }
            case RELOAD -> plugin.reload(sender);
            case THEME -> {
                // THEME takes exactly two arguments, so args[2] exists; any first word but apply
                // counts as malformed.
                if (!args[1].equalsIgnoreCase("apply")) {
                    return false;
                }
                plugin.applyTheme(sender, args[2].toLowerCase(Locale.ROOT));
            }
            case BACKUP -> {
                then(sender, plugin.backupNow("manual"), path -> text.sendRaw(sender,
                        "<success>Backup written:</success> <text>{file}", Text.Vars.of().put("file",
                                plugin.getDataFolder().toPath().relativize(path).toString())));
            }
            case SELFTEST -> plugin.selfTest(sender);
            case LISTINGS -> {
                return listings(sender, args);
            }
            case REMOVE, CONFISCATE -> {
                // number gives -1 for zero, negatives and non-numbers, which turns into the usage
                // line.
                long id = number(args[1]);
                if (id < 0) {
                    return false;
                }
                boolean remove = sub == Sub.REMOVE;
                String reason = rest(args, 2);
                // Both paths end in a CloseResult; any status other than OK is reported as the
                // listing not being active.
                CompletableFuture<MarketStore.CloseResult> closing = remove
                        ? ctx.market.adminRemove(id, actorId(sender), actorName(sender), reason)
                        : ctx.market.adminConfiscate(id, actorId(sender), actorName(sender), reason);
                then(sender, closing, result -> {
                    if (result.status() != MarketStore.CloseStatus.OK) {
                        text.sendRaw(sender, "<danger>Listing #{id} is not an active listing.", Text.Vars.of().put("id", id));
                    } else {
                        text.sendRaw(sender, remove
                                ? "<success>Listing #{id} removed.</success> <text>The item is in {seller}'s Collection."
                                : "<success>Listing #{id} confiscated</success> <text>from {seller}. The item is not returned.",
                                Text.Vars.of().put("id", id).put("seller", result.listing().sellerName()));
                    }
                });
            }
            case HISTORY -> {
                // The node alone lets the console through, but the history menu needs a player to
                // open for.
                if (!(sender instanceof Player player)) {
                    text.sendRaw(sender, "<danger>Only players can open the history menu.", null);
                    return true;
                }
                // known has already told the sender when the name is unknown, so a null needs no
                // further reply.
                OfflinePlayer target = known(sender, args[1]);
                if (target != null) {
                    new HistoryMenu(ctx, player, target.getUniqueId(), nameOf(target, args[1]), true, null).load();
                }
            }
            case BLOCK, UNBLOCK -> {
                OfflinePlayer target = known(sender, args[1]);
                if (target == null) {
                    return true;
                }
                String name = nameOf(target, args[1]);
                boolean block = sub == Sub.BLOCK;
                // A repeated block is answered here: the store keeps the first reason, but the
                // market's cache would take the new one.
                CompletableFuture<Boolean> change = block && ctx.market.isBlocked(target.getUniqueId())
                        ? CompletableFuture.completedFuture(false)
                        : block ? ctx.market.block(target.getUniqueId(), name, rest(args, 2), actorId(sender), actorName(sender))
                        : ctx.market.unblock(target.getUniqueId(), name, actorId(sender), actorName(sender));
                // Four replies, chosen by whether this was a block and whether the store reported
                // a change.
                then(sender, change, changed -> text.sendRaw(sender, block
                        ? (changed ? "<success>{player} is blocked from buying and selling." : "<warm>{player} was already blocked.")
                        : (changed ? "<success>{player} is no longer blocked." : "<warm>{player} was not blocked."),
                        Text.Vars.of().put("player", name)));
            }
            case BLOCKS -> {
                // Read from the market's in-memory map on the calling thread, so no database task
                // is queued.
                var blocks = ctx.market.blocks().values();
                text.sendRaw(sender, "<primary>Blocked players:</primary> <text>{count}", Text.Vars.of().put("count", blocks.size()));
                for (MarketStore.BlockEntry b : blocks) {
                    text.sendRaw(sender, "<text>{player}</text> <muted>by {by}, {ago} ago:</muted> <text>{reason}",
                            Text.Vars.of().put("player", b.name()).put("by", b.blockedBy())
                                    .put("ago", Durations.format(ctx.market.now() - b.blockedAt())).put("reason", b.reason()));
                }
            }
            case CASES -> {
                return cases(sender, args);
            }
            case CASE -> {
                long id = number(args[1]);
                if (id < 0) {
                    return false;
                }
                // findCase yields an Optional, and showCase answers the empty case itself.
                read(sender, () -> ctx.market.store().findCase(id), found -> showCase(sender, id, found));
            }
            case RESOLVE -> {
                long id = number(args[1]);
                Optional<RecoveryService.Action> action = RecoveryService.Action.byId(args[2]);
                // The action is parsed first but the id is checked first: a bad id gives the usage
                // line, while a good id with an unknown action gets its own message pointing at
                // the case view.
                if (id < 0) {
                    return false;
                }
                if (action.isEmpty()) {
                    text.sendRaw(sender, "<danger>Unknown action {action}.</danger> <text>/ahadmin case {id} lists the actions that apply.",
                            Text.Vars.of().put("action", args[2]).put("id", id));
                    return true;
                }
                // Refusals from resolve arrive as failed futures and are shown by finish without
                // being logged.
                then(sender, ctx.recovery.resolve(id, action.get(), actorId(sender), actorName(sender), rest(args, 3)),
                        result -> text.sendRaw(sender, "<primary>Case #{id}:</primary> <text>{result}",
                                Text.Vars.of().put("id", id).put("result", result)));
            }
            case WEBHOOK -> {
                if (!args[1].equalsIgnoreCase("retry")) {
                    return false;
                }
                // The time is taken on the calling thread and passed into the database task, so
                // the task does not read the market clock itself.
                long now = ctx.market.now();
                read(sender, () -> ctx.market.store().retryFailedOutbox(now), count -> text.sendRaw(sender,
                        "<success>{count} failed Discord notification(s) re-queued.", Text.Vars.of().put("count", count)));
            }
        }
        return true;
    }

    /** Lists the subcommands the sender may run, after naming an unknown one. */
    private void help(CommandSender sender, String label, String raw) {
        Text text = ctx.text();
        // If no node is held, only a permission refusal for the whole command is sent.
        List<Sub> allowed = Arrays.stream(Sub.values()).filter(s -> sender.hasPermission(s.node)).toList();
        if (allowed.isEmpty()) {
            text.sendRaw(sender, "<danger>You don't have permission to use /{label}.", Text.Vars.of().put("label", label));
            return;
        }
        // "help" and an empty first argument list the commands without the unknown-subcommand
        // line.
        if (!raw.isEmpty() && !raw.equals("help")) {
            text.sendRaw(sender, "<danger>Unknown subcommand {sub}.", Text.Vars.of().put("sub", raw));
        }
        text.sendRaw(sender, "<primary>Commands you may run:</primary>", null);
        for (Sub s : allowed) {
            text.sendRaw(sender, "<text>/{label} {usage}", Text.Vars.of().put("label", label).put("usage", s.usage));
        }
    }

    private void info(CommandSender sender) {
        MarketStore store = ctx.market.store();
        // Bundles the five store reads so they run as one database task and arrive together.
        record Info(Map<String, Integer> listings, Map<String, Integer> purchases, int cases,
                    Map<String, Integer> outbox, List<String> errors) { }
        read(sender, () -> new Info(store.listingCounts(), store.purchaseCounts(), store.unresolvedCaseCount(),
                store.outboxCounts(), store.recentOutboxErrors(3)), info -> {
            Text text = ctx.text();
            // Pause reason, status, queue and cache figures are read when the reply is built, not
            // inside the database task.
            String reason = ctx.market.pauseReason();
            text.sendRaw(sender, "<primary>Bloom {version}</primary> <text>on {platform} ({server})", Text.Vars.of()
                    .put("version", plugin.getDescription().getVersion()).put("platform", ctx.platform.name())
                    .put("server", Bukkit.getName() + " " + Bukkit.getBukkitVersion()));
            text.sendRaw(sender, "<text>Economy: {economy}", Text.Vars.of().put("economy", plugin.economyDescription()));
            text.sendRaw(sender, "<text>Market: <primary>{status}</primary> <muted>{reason}", Text.Vars.of()
                    .put("status", ctx.market.status()).put("reason", reason == null ? "" : reason));
            text.sendRaw(sender, "<text>Database queue: {queue}; cached listings: {cached}; blocked players: {blocked}",
                    Text.Vars.of().put("queue", plugin.databaseQueue()).put("cached", ctx.cache.size())
                            .put("blocked", ctx.market.blocks().size()));
            text.sendRaw(sender, "<text>Listings: <muted>{counts}", Text.Vars.of().put("counts", counts(info.listings())));
            text.sendRaw(sender, "<text>Purchases: <muted>{counts}", Text.Vars.of().put("counts", counts(info.purchases())));
            // Turns warm whenever at least one case is unresolved.
            text.sendRaw(sender, info.cases() > 0 ? "<warm>Unresolved cases: {count}" : "<text>Unresolved cases: {count}",
                    Text.Vars.of().put("count", info.cases()));
            text.sendRaw(sender, "<text>Webhook outbox: <muted>{counts}", Text.Vars.of().put("counts", counts(info.outbox())));
            for (String error : info.errors()) {
                text.sendRaw(sender, "<danger>{error}", Text.Vars.of().put("error", error));
            }
        });
    }

    private boolean listings(CommandSender sender, String[] args) {
        // A lone number is a page; otherwise the first argument is a player name.
        boolean pageOnly = args.length == 2 && number(args[1]) > 0;
        String name = args.length > 1 && !pageOnly ? args[1] : null;
        long page = args.length == 3 || pageOnly ? number(args[args.length - 1]) : 1;
        if (page < 1) {
            return false;
        }
        // known replies itself when the name is unknown, so true is returned to suppress the usage
        // line.
        OfflinePlayer seller = name == null ? null : known(sender, name);
        if (name != null && seller == null) {
            return true;
        }
        UUID sellerId = seller == null ? null : seller.getUniqueId();
        // Page 3 gives offset 20, so rows 20 to 29 are asked for.
        int offset = offset(page);
        read(sender, () -> ctx.market.store().activeListings(sellerId, PAGE, offset), listings -> {
            Text text = ctx.text();
            text.sendRaw(sender, "<primary>Active listings{of}</primary> <muted>page {page}", Text.Vars.of()
                    .put("of", seller == null ? "" : " of " + nameOf(seller, name)).put("page", page));
            if (listings.isEmpty()) {
                text.sendRaw(sender, "<muted>None.", null);
            }
            long now = ctx.market.now();
            for (Listing l : listings) {
                text.sendRaw(sender, "<muted>#{id}</muted> <text>{seller}: {amount}x {item}</text> <primary>{price}</primary> <muted>{ends}",
                        Text.Vars.of().put("id", l.id()).put("seller", l.sellerName()).put("amount", l.item().amount())
                                .put("item", l.item().name()).put("price", ctx.exact(l.priceMinor()))
                                .put("ends", l.state() == States.ListingState.RESERVED ? "being bought"
                                        : "ends in " + Durations.format(l.expiresAt() - now)));
            }
        });
        return true;
    }

    private boolean cases(CommandSender sender, String[] args) {
        // Parsed like listings: "cases 2" is page 2 with no filter, and "cases resolved 2" is
        // resolved page 2.
        boolean pageOnly = args.length == 2 && number(args[1]) > 0;
        String filter = args.length > 1 && !pageOnly ? args[1].toLowerCase(Locale.ROOT) : "";
        long page = args.length == 3 || pageOnly ? number(args[args.length - 1]) : 1;
        // Any filter outside CASE_FILTERS is malformed, so the usage line is sent.
        if (page < 1 || !(filter.isEmpty() || CASE_FILTERS.contains(filter))) {
            return false;
        }
        int offset = offset(page);
        MarketStore store = ctx.market.store();
        read(sender, () -> {
            if (!filter.equals("all")) {
                // An empty filter passes null as the status; the header then labels the list "open
                // and resolving".
                return store.cases(filter.isEmpty() ? null : States.CaseStatus.valueOf(filter.toUpperCase(Locale.ROOT)), PAGE, offset);
            }
            // Every status: the newest cases of each, merged, then the page cut out of them.
            List<RecoveryCase> all = new ArrayList<>();
            for (States.CaseStatus status : States.CaseStatus.values()) {
                // The page's rows can come from any status, so each status is asked for its first
                // offset + PAGE rows from offset 0. Example: page 2 fetches up to 20 per status,
                // sorts the merged list by id descending and keeps rows 10 to 19.
                all.addAll(store.cases(status, offset + PAGE, 0));
            }
            all.sort(Comparator.comparingLong(RecoveryCase::id).reversed());
            // Both bounds are clamped, so a page past the end yields an empty list and "None.".
            return all.subList(Math.min(offset, all.size()), Math.min(offset + PAGE, all.size()));
        }, found -> {
            Text text = ctx.text();
            text.sendRaw(sender, "<primary>Recovery cases ({filter})</primary> <muted>page {page}",
                    Text.Vars.of().put("filter", filter.isEmpty() ? "open and resolving" : filter).put("page", page));
            if (found.isEmpty()) {
                text.sendRaw(sender, "<muted>None.", null);
            }
            for (RecoveryCase rc : found) {
                text.sendRaw(sender, "<muted>#{id}</muted> <primary>{type}</primary> <text>{status}: {summary}",
                        Text.Vars.of().put("id", rc.id()).put("type", rc.type()).put("status", rc.status())
                                .put("summary", rc.summary()));
            }
        });
        return true;
    }

    private void showCase(CommandSender sender, long id, Optional<RecoveryCase> found) {
        Text text = ctx.text();
        if (found.isEmpty()) {
            text.sendRaw(sender, "<danger>Case #{id} does not exist.", Text.Vars.of().put("id", id));
            return;
        }
        RecoveryCase rc = found.get();
        text.sendRaw(sender, "<primary>Case #{id}</primary> <text>{type}, {status}</text> <muted>opened {ago} ago", Text.Vars.of()
                .put("id", id).put("type", rc.type()).put("status", rc.status())
                .put("ago", Durations.format(ctx.market.now() - rc.createdAt())));
        text.sendRaw(sender, "<text>{summary}", Text.Vars.of().put("summary", rc.summary()));
        // Only references the case actually has are joined; the null entries are filtered out.
        String refs = Stream.of(rc.subjectName() == null ? null : "player " + rc.subjectName() + " (" + rc.subjectId() + ")",
                        rc.listingId() == null ? null : "listing #" + rc.listingId(),
                        rc.purchaseId() == null ? null : "purchase " + rc.purchaseId(),
                        rc.collectionId() == null ? null : "collection entry #" + rc.collectionId())
                .filter(s -> s != null).collect(Collectors.joining(", "));
        text.sendRaw(sender, "<muted>{refs}", Text.Vars.of().put("refs", refs));
        // Evidence may be null; otherwise each newline-separated line is sent indented.
        for (String line : rc.evidence() == null ? new String[0] : rc.evidence().split("\n")) {
            text.sendRaw(sender, "<muted>  {line}", Text.Vars.of().put("line", line));
        }
        // A resolved case shows how it was settled and stops, so no actions are offered.
        if (rc.status() == States.CaseStatus.RESOLVED) {
            text.sendRaw(sender, "<success>Resolved by {by} with {action}:</success> <text>{result}</text> <muted>Reason: {reason}",
                    Text.Vars.of().put("by", rc.resolvedByName()).put("action", rc.resolutionAction())
                            .put("result", rc.resolutionResult()).put("reason", rc.resolutionReason()));
            return;
        }
        // The actions depend on both type and status; when none apply, the message names the
        // status instead of the action list.
        List<RecoveryService.Action> actions = RecoveryService.actionsFor(rc.type(), rc.status());
        text.sendRaw(sender, actions.isEmpty() ? "<muted>No action applies while the case is {status}."
                        : "<text>Actions (/ahadmin resolve {id} {usage}):",
                Text.Vars.of().put("status", rc.status()).put("id", id).put("usage", "<action> <reason…>"));
        for (RecoveryService.Action a : actions) {
            text.sendRaw(sender, "<primary>{action}</primary> <muted>{description}",
                    Text.Vars.of().put("action", a.id).put("description", a.description));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only what the sender may run is suggested, matched by lowercase prefix.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        Stream<String> options;
        if (args.length == 1) {
            // The first argument offers only subcommands whose node the sender holds.
            options = Arrays.stream(Sub.values()).filter(s -> sender.hasPermission(s.node)).map(Sub::id);
        } else {
            String first = args[0].toLowerCase(Locale.ROOT);
            Sub sub = Arrays.stream(Sub.values()).filter(s -> s.id().equals(first)).findFirst().orElse(null);
            // Nothing is suggested after an unknown subcommand or one the sender may not run.
            if (sub == null || !sender.hasPermission(sub.node)) {
                return List.of();
            }
            options = switch (sub) {
                case THEME -> args.length == 2 ? Stream.of("apply") : args.length == 3 ? ConfigMaintenance.PRESETS.stream() : Stream.empty();
                case WEBHOOK -> args.length == 2 ? Stream.of("retry") : Stream.empty();
                case CASES -> args.length == 2 ? CASE_FILTERS.stream() : Stream.empty();
                case RESOLVE -> args.length == 3 ? Arrays.stream(RecoveryService.Action.values()).map(a -> a.id) : Stream.empty();
                // UNBLOCK offers every name in the market's block map, online or not; the
                // player-taking subcommands above offer only online players.
                case UNBLOCK -> args.length == 2 ? ctx.market.blocks().values().stream().map(MarketStore.BlockEntry::name) : Stream.empty();
                case LISTINGS, HISTORY, BLOCK -> args.length == 2
                        ? Bukkit.getOnlinePlayers().stream().map(Player::getName) : Stream.empty();
                default -> Stream.empty();
            };
        }
        // Null options are dropped before the case-insensitive prefix match.
        return options.filter(s -> s != null && s.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    /** A database read, answered on the sender's thread as AhCommand does. */
    private <T> void read(CommandSender sender, Callable<T> work, Consumer<T> done) {
        // The actor id goes to the runner together with the work, and the outcome is routed
        // through finish.
        ctx.market.runner().dbThen(actorId(sender), work, (value, error) -> finish(sender, value, error, done));
    }

    /** Hands a result to the sender's thread; futures complete on the main or the database thread. */
    private <T> void then(CommandSender sender, CompletableFuture<T> future, Consumer<T> done) {
        // Read before whenComplete, because the callback may run on another thread. Console
        // replies go through runMain and player replies through runFor with the player's id.
        UUID id = actorId(sender);
        future.whenComplete((value, error) -> {
            Runnable next = () -> finish(sender, value, error, done);
            if (id == null) {
                ctx.market.runner().runMain(next);
            } else {
                ctx.market.runner().runFor(id, next);
            }
        });
    }

    /** Resolution refusals are the admin's to read; anything else is also logged. */
    private <T> void finish(CommandSender sender, T value, Throwable error, Consumer<T> done) {
        if (error == null) {
            done.accept(value);
            return;
        }
        // Futures wrap the task's exception in CompletionException; it is unwrapped so the real
        // message and type are used.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        // Resolution refusals and already-resolved cases are only shown to the admin; every other
        // failure is also logged with its stack trace.
        if (!(cause instanceof RecoveryService.ResolutionException || cause instanceof MarketStore.AlreadyResolvedException)) {
            ctx.logger.log(Level.WARNING, "/ahadmin failed", cause);
        }
        // String.valueOf keeps a null message from failing the reply, though it then prints
        // "null".
        ctx.text().sendRaw(sender, "<danger>{error}", Text.Vars.of().put("error", String.valueOf(cause.getMessage())));
    }

    /** The known player of that name, or null after telling the sender there is none. */
    private OfflinePlayer known(CommandSender sender, String name) {
        // Lookups go through the platform's knownPlayer; a null result gets a reply here.
        OfflinePlayer player = ctx.platform.knownPlayer(name);
        if (player == null) {
            ctx.text().sendRaw(sender, "<danger>No player named {player} is known here.", Text.Vars.of().put("player", name));
        }
        return player;
    }

    private static String nameOf(OfflinePlayer player, String typed) {
        // getName can be null for a player the server has no name for; the typed text is used
        // then.
        return player.getName() == null ? typed : player.getName();
    }

    /**
     * The console has no id, which makes then reply through runMain.
     */
    private static UUID actorId(CommandSender sender) {
        return sender instanceof Player p ? p.getUniqueId() : null;
    }

    private static String actorName(CommandSender sender) {
        return sender instanceof Player p ? p.getName() : "Console";
    }

    private static String rest(String[] args, int from) {
        // Joins the words from index from onward; the min counts ensure at least one word for the
        // reason-taking subcommands, while PAUSE checks its length itself.
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    /** A positive whole number, or -1. */
    private static long number(String raw) {
        try {
            long n = Long.parseLong(raw);
            return n > 0 ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The first row of a 1-based page, kept low enough that offset + PAGE fits an int. */
    private static int offset(long page) {
        // Page 1 gives 0 and page 4 gives 30. Pages are capped at Integer.MAX_VALUE / 10 - 1 =
        // 214748363 steps, so the largest offset is 2147483630 and offset + PAGE stays at most
        // 2147483640.
        return (int) (Math.min(page - 1, Integer.MAX_VALUE / PAGE - 1) * PAGE);
    }

    /**
     * An empty map reads "none"; otherwise each entry becomes "key value", joined with commas.
     */
    private static String counts(Map<String, Integer> counts) {
        return counts.isEmpty() ? "none" : counts.entrySet().stream()
                .map(e -> e.getKey() + " " + e.getValue()).collect(Collectors.joining(", "));
    }
}
