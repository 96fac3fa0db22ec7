/*
 * Runs the auction plugin's lifecycle: on enable it checks the SQLite driver, writes and upgrades
 * config files, loads and validates them, opens and migrates the database on its queue, and builds
 * the market services, listeners and commands. Trading only starts after an asynchronous market
 * start finishes recovery, loads decodable listings into the cache and checks the Vault economy.
 * MarketRules live in an AtomicReference rebuilt whenever settings or the economy provider change,
 * and readers fetch the current value through rules::get. Reload, theme changes, backups, join
 * notices and shutdown all reuse the same config holder, database queue and platform scheduler.
 */
package dev.bloom.auction;

import dev.bloom.auction.command.AdminCommand;
import dev.bloom.auction.command.AhCommand;
import dev.bloom.auction.config.BloomConfig;
import dev.bloom.auction.config.ConfigHolder;
import dev.bloom.auction.config.ConfigLoader;
import dev.bloom.auction.config.ConfigMaintenance;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.discord.WebhookWorker;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.economy.VaultEconomyGateway;
import dev.bloom.auction.gui.MarketMenu;
import dev.bloom.auction.gui.Menu;
import dev.bloom.auction.gui.MenuListener;
import dev.bloom.auction.item.BukkitPlayerGateway;
import dev.bloom.auction.item.DisplayItems;
import dev.bloom.auction.item.ItemCodec;
import dev.bloom.auction.item.ItemPolicy;
import dev.bloom.auction.libs.bstats.bukkit.Metrics;
import dev.bloom.auction.market.ListingCache;
import dev.bloom.auction.money.FeeMath;
import dev.bloom.auction.money.MoneyContext;
import dev.bloom.auction.platform.BukkitTaskRunner;
import dev.bloom.auction.platform.Platform;
import dev.bloom.auction.platform.Platforms;
import dev.bloom.auction.service.MarketRules;
import dev.bloom.auction.service.MarketService;
import dev.bloom.auction.service.Permissions;
import dev.bloom.auction.service.QuickBuyPreferences;
import dev.bloom.auction.service.RecoveryService;
import dev.bloom.auction.service.ReviewReminderService;
import dev.bloom.auction.storage.Database;
import dev.bloom.auction.storage.MarketStore;
import dev.bloom.auction.storage.Migrations;
import dev.bloom.auction.text.Text;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.stream.Stream;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class BloomAuctionPlugin extends JavaPlugin implements Listener {
    /**
     * Reason string used both to pause trading and, by exact comparison in economyChanged, to
     * recognise a pause this class caused, so a pause with any other reason is never lifted on an
     * economy change.
     */
    private static final String ECONOMY_PAUSE = "No Vault economy provider is available";

    private ConfigHolder configs;
    private ConfigMaintenance maintenance;
    private Database database;
    private MarketStore store;
    private VaultEconomyGateway economy;
    private MarketService market;
    private Context ctx;
    private WebhookWorker webhooks;
    private MenuListener menuListener;
    private ReviewReminderService reviewReminders;
    private Platform platform;
    private ItemCodec codec;
    private DisplayItems display;
    /**
     * Replaced as a whole by rebuildRules, so every reader through rules::get sees one consistent
     * set of fees, limits and item policy.
     */
    private final AtomicReference<MarketRules> rules = new AtomicReference<>();
    /**
     * Repeating expiry and payout tasks; cancelled and refilled by scheduleTasks and cancelled in
     * onDisable.
     */
    private final List<Platform.Repeating> tasks = new ArrayList<>();
    /**
     * Decimal places from settings, fixed at enable; it feeds every MoneyContext and
     * store.ensureMoneyScale.
     */
    private int moneyScale;

    @Override
    public void onEnable() {
        // Each early exit calls disable(), which runs onDisable while most fields are still null,
        // so onDisable checks each field before using it.
        if (!Database.driverAvailable()) {
            getLogger().severe("The SQLite driver (org.sqlite.JDBC) is missing from this server. "
                    + "Spigot, Paper and Folia normally include it. Bloom is disabled.");
            disable();
            return;
        }
        platform = Platforms.detect(this);
        getLogger().info("Running on " + platform.name() + " (" + Bukkit.getName()
                + " " + Bukkit.getBukkitVersion() + ").");

        ConfigLoader loader = new ConfigLoader(getDataFolder().toPath(), this::getResource, serverValidators());
        try {
            loader.saveDefaults();
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not write default configuration files. Bloom is disabled.", e);
            disable();
            return;
        }
        // Upgrading runs after defaults are written but before the first load, so the load sees
        // upgraded files.
        maintenance = new ConfigMaintenance(getDataFolder().toPath(), this::getResource, serverValidators());
        upgradeConfigFiles();
        configs = new ConfigHolder(loader);
        ConfigLoader.Result result = configs.reload();
        logIssues(result.issues());
        if (!result.ok()) {
            getLogger().severe("Configuration has errors (listed above). Fix them and restart. "
                    + "Bloom is disabled so nothing can go wrong.");
            disable();
            return;
        }

        BloomConfig config = configs.get();
        ConfigTypes.Settings settings = config.settings();
        moneyScale = settings.decimalPlaces();

        Path dataDir = getDataFolder().toPath();
        Path dbFile = dataDir.resolve(settings.databaseFile());
        // Checked before open creates or touches the file, so a startup backup is only taken of a
        // database that was already there.
        boolean existed = Files.exists(dbFile);
        database = new Database(dbFile, getLogger());
        store = new MarketStore(database);
        long preferenceVersion;
        try {
            database.open();
            // Migration, the money-scale check and the preference-version read run as one task on
            // the database queue, and enable blocks up to 120 seconds for it; a timeout or failure
            // disables the plugin.
            preferenceVersion = database.submit(() -> {
                Migrations.migrate(database, dataDir.resolve("backups"), getLogger());
                store.ensureMoneyScale(moneyScale);
                return store.maxPreferenceVersion();
            }).get(120, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A failure inside the queued task arrives wrapped in an ExecutionException, so its
            // cause is reported; a timeout has no cause and is reported itself.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            getLogger().log(Level.SEVERE, "Could not open the database " + dbFile + ": "
                    + cause.getMessage() + ". Bloom is disabled; no data was changed. "
                    + "See docs/RECOVERY.md.", cause);
            disable();
            return;
        }

        // startupBackups is the number of startup backups to keep; pruning runs only after a
        // successful backup, so a failed one never deletes older copies.
        if (existed && settings.startupBackups() > 0) {
            backupNow("startup").whenComplete((path, error) -> {
                if (error != null) {
                    getLogger().warning("Startup backup failed: " + error.getMessage());
                } else {
                    pruneBackups("startup-", settings.startupBackups());
                }
            });
        }

        codec = new ItemCodec(Bukkit.getBukkitVersion(), platform.preferredFormat(),
                platform::format, platform::customName);
        display = new DisplayItems(this);
        economy = new VaultEconomyGateway(getLogger(), this::moneyContext);
        BukkitTaskRunner runner = new BukkitTaskRunner(this, platform, database);
        market = new MarketService(store, runner, economy,
                new BukkitPlayerGateway(codec, platform), rules::get, Clock.systemUTC(), getLogger());
        RecoveryService recovery = new RecoveryService(market, economy, getLogger());
        // Rules are built once here so MarketService has rules before start, and again after the
        // economy is refreshed, since moneyContext reads the provider's fractional digits.
        rebuildRules();

        QuickBuyPreferences quickBuyPrefs = new QuickBuyPreferences(
                store, runner, Clock.systemUTC(), getLogger(), preferenceVersion);
        ctx = new Context(this, platform, market, recovery, new ListingCache(), codec,
                display, quickBuyPrefs, rules::get, config);
        quickBuyPrefs.setListener(this::quickBuyChanged);
        // Players already online when the plugin enables get no join event, so their Quick Buy
        // preference is loaded here.
        for (Player p : Bukkit.getOnlinePlayers()) {
            quickBuyPrefs.load(p.getUniqueId());
        }
        webhooks = new WebhookWorker(store, () -> configs.get().discord(), Clock.systemUTC(), getLogger());
        market.setListener(new BloomEvents(ctx, webhooks::wake));

        menuListener = new MenuListener(ctx);
        getServer().getPluginManager().registerEvents(menuListener, this);
        getServer().getPluginManager().registerEvents(ctx.search, this);
        // The platform may supply an additional chat listener feeding search input; it is
        // registered only when one is returned.
        Listener chat = platform.extraChatListener(ctx.search::intercept);
        if (chat != null) {
            getServer().getPluginManager().registerEvents(chat, this);
        }
        getServer().getPluginManager().registerEvents(this, this);

        reviewReminders = new ReviewReminderService(this, platform, runner, configs, () -> ctx.text());
        getServer().getPluginManager().registerEvents(reviewReminders, this);

        register("ah", new AhCommand(ctx));
        register("ahadmin", new AdminCommand(this, ctx));

        if (settings.metricsEnabled()) {
            new Metrics(this, 34889);
        }

        // Only now that commands and listeners exist do we accept work.
        market.start().whenComplete((state, error) -> {
            if (error != null) {
                getLogger().log(Level.SEVERE, "Startup recovery failed. The marketplace stays "
                        + "closed. See docs/RECOVERY.md.", error);
                return;
            }
            MarketStore.StartupReport report = state.report();
            getLogger().info("Startup recovery: " + report);

            List<Listing> readable = new ArrayList<>();
            for (Listing l : state.activeListings()) {
                // A listing whose stored item cannot be decoded is quarantined and kept out of the
                // cache, so menus only show readable items.
                if (codec.tryDecode(l.item()) == null) {
                    market.quarantineUnreadable(l, "could not be decoded at startup");
                } else {
                    readable.add(l);
                }
            }
            ctx.cache.replaceAll(readable);
            getLogger().info("Loaded " + readable.size() + " active listing(s); "
                    + state.expiredAtStartup().size() + " expired while offline.");

            // Runs after the cache holds only readable listings, so prohibited items are returned
            // from that set.
            market.returnProhibited(readable);

            // refresh reports whether a provider is present; with one, rules are rebuilt with the
            // provider's digits before the market opens.
            if (economy.refresh()) {
                rebuildRules();
                market.open();
                getLogger().info("Marketplace open. Economy: " + economyDescription());
            } else {
                // The market leaves STARTING paused with the economy's reason, so a later
                // economyChanged resumes it.
                market.open();
                market.pause(ECONOMY_PAUSE);
                getLogger().severe("No Vault economy provider is available. Trading stays "
                        + "paused until one registers (install an economy plugin such as EssentialsX).");
            }
            // Webhooks and repeating tasks start only after the market state is decided, whichever
            // branch ran.
            webhooks.start();
            scheduleTasks();
        });
    }

    @Override
    public void onDisable() {
        // Shutdown order: reminders and repeating tasks stop first so no new work is queued, then
        // the market, then open menus close, then webhooks, and the database closes last.
        if (reviewReminders != null) {
            reviewReminders.shutdown();
        }
        tasks.forEach(Platform.Repeating::cancel);
        tasks.clear();
        if (market != null) {
            market.shutdown();
        }
        if (platform != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Only players the platform reports as owned are touched, and only when the top
                // inventory belongs to one of the plugin's menus.
                if (platform.ownsPlayer(p) && platform.holder(p.getOpenInventory().getTopInventory()) instanceof Menu) {
                    p.closeInventory();
                }
            }
        }
        if (webhooks != null) {
            webhooks.stop();
        }
        if (database != null) {
            database.close();
        }
    }

    private void disable() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * A failed upgrade is a warning only: the files stay unchanged and the normal load decides
     * whether enable continues.
     */
    private void upgradeConfigFiles() {
        ConfigMaintenance.Result result = maintenance.upgrade();
        if (!result.ok()) {
            getLogger().warning("Could not upgrade the configuration files from an older "
                    + "Bloom version (" + result.problem()
                    + "). They were left unchanged.");
            logIssues(result.issues());
            return;
        }
        if (result.changed()) {
            getLogger().info("Upgraded configuration files from an older Bloom version: "
                    + String.join(", ", result.files())
                    + ". Your settings were kept; the previous files are in "
                    + getDataFolder().toPath().relativize(result.backup())
                    + ".");
            result.notes().forEach(getLogger()::info);
        }
    }

    /** Tell the player when their Quick Buy mode could not be saved and, if a
     *  marketplace menu is open for them, let it refresh. */
    private void quickBuyChanged(UUID id, boolean on, QuickBuyPreferences.Reason reason) {
        Player player = Bukkit.getPlayer(id);
        if (player == null || !platform.ownsPlayer(player)) {
            return;
        }
        if (reason == QuickBuyPreferences.Reason.SAVE_FAILED) {
            ctx.text().send(player, "quick-buy.save-failed");
        }
        if (platform.holder(player.getOpenInventory().getTopInventory()) instanceof MarketMenu menu) {
            menu.quickBuyChanged();
        }
    }

    /**
     * The handler must implement both CommandExecutor and TabCompleter, since it is cast to each.
     */
    private void register(String name, Object handler) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml");
            return;
        }
        command.setExecutor((org.bukkit.command.CommandExecutor) handler);
        command.setTabCompleter((org.bukkit.command.TabCompleter) handler);
    }

    /**
     * Checks against the running server's registries, so config validation rejects names this
     * server version does not know.
     */
    private ConfigTypes.Validators serverValidators() {
        return new ConfigTypes.Validators() {
            @Override
            public boolean isItemMaterial(String name) {
                Material m = Material.matchMaterial(name);
                // Air and non-item materials such as block-only entries are rejected even when the
                // name matches.
                return m != null && m.isItem() && !m.isAir();
            }

            @Override
            public boolean soundExists(String key) {
                // fromString returns null for a malformed key, which is treated as a missing
                // sound.
                NamespacedKey k = NamespacedKey.fromString(key);
                return k != null && Registry.SOUNDS.get(k) != null;
            }
        };
    }

    private void logIssues(List<ConfigTypes.Issue> issues) {
        for (ConfigTypes.Issue i : issues) {
            if (i.error()) {
                getLogger().severe(i.toString());
            } else {
                getLogger().warning(i.toString());
            }
        }
    }

    private MoneyContext moneyContext() {
        // -1 marks the provider's digits as unknown while no economy gateway exists yet;
        // economyDescription prints the same case as "unknown".
        return new MoneyContext(moneyScale, economy == null ? -1 : economy.fractionalDigits());
    }

    private void rebuildRules() {
        ConfigTypes.Settings s = configs.get().settings();
        // Tax is passed as 0 basis points when disabled, so fee maths needs no separate flag for
        // it.
        FeeMath.FeeRules fees = new FeeMath.FeeRules(
                s.feeEnabled(), s.feeFlatMinor(), s.feeBasisPoints(), s.feeMaxMinor(),
                s.taxEnabled() ? s.taxBasisPoints() : 0);
        // The policy's prohibited method is passed as well, so the same instance serves both as
        // the policy and as the prohibition check.
        ItemPolicy policy = new ItemPolicy(s.prohibitedPatterns(), s.checkContents(), codec, display);
        rules.set(new MarketRules(moneyContext(),
                s.minPriceMinor(), s.maxPriceMinor(), s.durationMillis(), s.defaultLimit(),
                fees, s.blockCreative(), s.confirmTimeoutMillis(), s.saveDataAfterTransfer(),
                s.payoutMaxAttempts(), s.payoutRetryDelayMillis(),
                policy, policy::prohibited));
    }

    // ---- Economy ------------------------------------------------------------

    public boolean economyReady() {
        // False both before the gateway exists and while no provider is registered.
        return economy != null && economy.isAvailable();
    }

    public String economyDescription() {
        if (economy == null || !economy.isAvailable()) {
            return "unavailable";
        }
        int digits = economy.fractionalDigits();
        // For a provider reporting 2 digits this yields "<provider> (2 decimal digits; Bloom uses
        // N)", where N comes from MoneyContext combining moneyScale with those digits.
        return economy.providerName() + " (" + (digits < 0 ? "unknown" : digits)
                + " decimal digits; Bloom uses " + moneyContext().effectiveDigits() + ")";
    }

    public int databaseQueue() {
        // Reports 0 before the database exists, such as after an early enable failure.
        return database == null ? 0 : database.queuedTasks();
    }

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        // Only Economy registrations matter, and the work is moved onto the global scheduler so
        // economyChanged never runs on the event's thread.
        if (event.getProvider().getService() == Economy.class && isEnabled()) {
            platform.runGlobal(this::economyChanged);
        }
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        if (event.getProvider().getService() == Economy.class && isEnabled()) {
            platform.runGlobal(this::economyChanged);
        }
    }

    /** A Vault provider appeared or disappeared. Rebuild the rules and
     *  pause/resume trading as required. */
    private void economyChanged() {
        // While STARTING, the start callback sets the first open or paused state, so changes here
        // would race with it.
        if (market == null || market.status() == MarketService.Status.STARTING) {
            return; // startup completion decides the initial state
        }
        boolean available = economy.refresh();
        rebuildRules();
        // Resumes only a pause carrying ECONOMY_PAUSE, and pauses only an OPEN market, so a paused
        // or closed market keeps its state when the provider disappears.
        if (available && ECONOMY_PAUSE.equals(market.pauseReason())) {
            market.resume();
            getLogger().info("Economy available (" + economyDescription() + "). Marketplace open.");
        } else if (!available && market.status() == MarketService.Status.OPEN) {
            market.pause(ECONOMY_PAUSE);
        }
    }

    // ---- Scheduling -----------------------------------------------------------

    private void scheduleTasks() {
        tasks.forEach(Platform.Repeating::cancel);
        tasks.clear();
        ConfigTypes.Settings s = configs.get().settings();
        // Settings are in milliseconds and the scheduler counts 50 ms ticks; 60000 ms gives 1200
        // ticks, while 500 ms gives 10, which is raised to the 20-tick floor.
        long expiry = Math.max(20L, s.expirationCheckMillis() / 50L);
        long payouts = Math.max(20L, s.payoutCheckMillis() / 50L);
        // Initial delay equals the period, so the first expiry run waits a full interval.
        tasks.add(platform.repeatGlobal(market::expireDue, expiry, expiry));
        tasks.add(platform.repeatGlobal(market::retryDuePayouts, payouts, payouts));
    }

    // ---- Join notices ---------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Before the market finishes starting, no notices are sent; MONITOR priority lets other
        // plugins handle the join first.
        if (market == null || market.status() == MarketService.Status.STARTING) {
            return;
        }
        boolean staff = configs.get().settings().notifyStaffOnJoin()
                && player.hasPermission(Permissions.ADMIN_RECOVERY);
        UUID id = player.getUniqueId();
        // Query on the database queue, then notify the player a little later.
        database.submit(() -> new int[] {
                store.claimableCount(id),
                staff ? store.unresolvedCaseCount() : 0
        }).whenComplete((counts, error) -> {
            // Runs 40 ticks after the query completes on the player's scheduler; on error nothing
            // is sent.
            market.runner().runForLater(id, () -> {
            if (error != null) {
                return;
            }
            Player online = Bukkit.getPlayer(id);
            // The player may have left or moved during the delay, so they are looked up again by
            // id.
            if (online == null || !online.isOnline() || !platform.ownsPlayer(online)) {
                return;
            }
            Text text = ctx.text();
            if (counts[0] > 0) {
                text.send(online, "notices.collection-waiting", Text.Vars.of().put("count", counts[0]));
            }
            if (counts[1] > 0) {
                text.send(online, "notices.staff-cases", Text.Vars.of().put("count", counts[1]));
            }
            }, 40L);
        });
    }

    // ---- Reload ---------------------------------------------------------------

    /** Returns whether the reload was applied. */
    public boolean reload(CommandSender sender) {
        ConfigLoader.Result result = configs.reload();
        Text text = ctx.text();
        // Every issue, warning or error, goes to the sender and to the log before the result is
        // judged.
        for (ConfigTypes.Issue i : result.issues()) {
            text.sendRaw(sender, i.error() ? "<danger>{issue}" : "<warm>{issue}",
                    Text.Vars.of().put("issue", i.toString()));
        }
        logIssues(result.issues());
        if (!result.ok()) {
            text.sendRaw(sender, "<danger>Reload refused.</danger> "
                    + "<text>The previous configuration is still active.", null);
            return false;
        }
        // Close every open menu so players reopen it with the new layout.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each menu close runs on that player's own scheduler, and the check repeats there
            // because the open inventory may have changed.
            platform.runFor(p, () -> {
                if (platform.holder(p.getOpenInventory().getTopInventory()) instanceof Menu) {
                    p.closeInventory();
                }
            }, null);
        }
        // Pending reminders are cancelled so none fire with the old configuration.
        if (reviewReminders != null) {
            reviewReminders.cancelAllPending();
        }
        ctx.apply(configs.get());
        rebuildRules();
        // The whole cache is checked again, since new prohibited patterns can cover items already
        // listed.
        market.returnProhibited(ctx.cache.all());
        // Rescheduling picks up new expiry and payout intervals; webhooks are woken so queued
        // messages use the new Discord settings.
        scheduleTasks();
        webhooks.wake();
        ctx.text().sendRaw(sender, "<primary>Reloaded.</primary> "
                + "<muted>Open menus were closed so they pick up the new layout. "
                + "Existing listings keep the fee and tax they were created with.", null);
        return true;
    }

    /** Apply a theme preset to the config files, reload, and put the previous
     *  files back if the new ones cannot be loaded. */
    public void applyTheme(CommandSender sender, String preset) {
        Text text = ctx.text();
        // The maintenance step writes the preset to the files and returns the list of changed
        // files, a backup path, notes and the count of kept custom values.
        ConfigMaintenance.Result result = maintenance.applyTheme(preset);
        if (!result.ok()) {
            text.sendRaw(sender, "<danger>Theme not applied:</danger> <text>{problem}",
                    Text.Vars.of().put("problem", result.problem()));
            for (ConfigTypes.Issue i : result.issues()) {
                text.sendRaw(sender, "<warm>{issue}", Text.Vars.of().put("issue", i.toString()));
            }
            return;
        }
        for (String note : result.notes()) {
            text.sendRaw(sender, "<warm>{note}", Text.Vars.of().put("note", note));
        }
        Text.Vars vars = Text.Vars.of()
                .put("theme", preset)
                .put("count", result.keptCustom());
        if (!result.changed()) {
            text.sendRaw(sender, "<text>Nothing to change: the <primary>{theme}</primary> theme "
                    + "is already in place.", vars);
        } else {
            String backup = getDataFolder().toPath().relativize(result.backup()).toString();
            getLogger().info(actor(sender) + " applied theme " + preset + " to "
                    + String.join(", ", result.files()) + "; backup in " + backup);
            text.sendRaw(sender, "<primary>Applied {theme}.</primary> <text>Changed "
                    + "{files}. <muted>Previous files: {backup}",
                    vars.put("files", String.join(", ", result.files()))
                            .put("backup", backup));
            // reload sends its own messages; when it refuses, the changed files are put back from
            // the backup so a later restart does not load them.
            if (!reload(sender)) {
                // Do not leave the server with files it cannot load.
                try {
                    maintenance.restore(result);
                    text.sendRaw(sender, "<danger>The new files could not be loaded, so the "
                            + "previous files were put back.", null);
                } catch (IOException e) {
                    getLogger().log(Level.SEVERE, "Could not put back configuration files from " + backup, e);
                    text.sendRaw(sender, "<danger>The new files could not be loaded or put back. "
                            + "Copy them back from {backup}.", Text.Vars.of().put("backup", backup));
                }
                return;
            }
        }
        // Reached both when nothing changed and after a successful reload, but not after a refused
        // reload.
        if (result.keptCustom() > 0) {
            text.sendRaw(sender, "<muted>{count} customised menu or message value(s) were "
                    + "kept as they are.", vars);
        }
    }

    /** The log identity for a command sender: the player's name, or
     *  "Console". */
    private static String actor(CommandSender sender) {
        return sender instanceof Player p ? p.getName() : "Console";
    }

    // ---- Backups --------------------------------------------------------------

    /** Copy the database to a timestamped file in the backups folder. Runs on
     *  the database queue. */
    public CompletableFuture<Path> backupNow(String label) {
        Path dir = getDataFolder().toPath().resolve("backups");
        // The stamp is made on the calling thread at second resolution, so two backups with one
        // label in the same second share it.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path target = dir.resolve(label + "-" + stamp + ".db");
        return database.submit(() -> {
            Files.createDirectories(dir);
            Path out = target;
            int n = 1;
            // On a clash the name gets "-1", "-2" and so on, counted up until a free file name is
            // found.
            while (Files.exists(out)) {
                out = dir.resolve(label + "-" + stamp + "-" + (n++) + ".db");
            }
            // Runs on the database queue, so no other queued statement uses the connection during
            // the copy.
            Migrations.backup(database.connection(), out);
            return out;
        });
    }

    private void pruneBackups(String prefix, int keep) {
        Path dir = getDataFolder().toPath().resolve("backups");
        try (Stream<Path> files = Files.list(dir)) {
            // Names are sorted newest first and the first keep are skipped; the rest are deleted,
            // so with keep 3 and five matching files the two oldest go.
            List<Path> old = files
                    .filter(file -> file.getFileName().toString().startsWith(prefix))
                    .sorted(Comparator.comparing((Path file) -> file.getFileName().toString().replace(".db", "")).reversed())
                    .skip(keep)
                    .toList();
            for (Path p : old) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            getLogger().warning("Could not prune old backups: " + e.getMessage());
        }
    }

    // ---- Self-test ------------------------------------------------------------

    public void selfTest(CommandSender sender) {
        // Builds a new SelfTest on each call from the current context, codec, display, store and
        // economy, and reports to the sender.
        new SelfTest(this, ctx, codec, display, store, economy).run(sender);
    }
}
