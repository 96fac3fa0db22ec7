/*
 * Drives loaded plugins from scripted console lines by calling their commands and the events a
 * server would fire, then applying simple outcomes itself; several of those outcomes are
 * simplified from a real Bukkit or Paper server, as marked on the lines concerned.
 */
package standin;

import fr.xephi.authme.api.v3.AuthMeApi;
import fr.xephi.authme.events.LoginEvent;
import fr.xephi.authme.events.RegisterEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.ServicePriority;

/** Stand-in server console: runs one console line (stand-in.md's table) on the main thread. */
final class Console {
    private static final Pattern TAB = Pattern.compile("tab (\\S+): /(.*)");
    private static final Pattern COMMAND = Pattern.compile("(\\S+): /(.*)");
    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    static String strip(String legacy) {
        return legacy == null ? "" : legacy.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }

    /** Runs a line; returns the ticks to wait before the next one. */
    long handle(String line) {
        Matcher m;
        if (line.startsWith("/")) {
            dispatch(server.console, line.substring(1));
            return 0;
        }
        if ((m = TAB.matcher(line)).matches()) {
            complete(server.player(m.group(1)), m.group(2));
            return 0;
        }
        if ((m = COMMAND.matcher(line)).matches()) {
            dispatch(server.player(m.group(1)), m.group(2));
            return 0;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> {
                StandInPlayer player = server.player(w[1]);
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.quit();
                // The leave line is fixed text printed after PlayerQuitEvent, so anything a
                // listener does to the quit message has no effect, unlike a server, which
                // broadcasts the message the event holds.
                server.print("[Server] " + player.getName() + " left the game");
            }
            case "perm" -> server.player(w[1]).attachment.setPermission(w[2], bool(w[3]));
            case "mode" -> server.player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "give" -> give(line.split("\\s+", 5));
            case "fill" -> fill(server.player(w[1]), Integer.parseInt(w[2]), stack(w[3], w.length > 4 ? w[4] : "1"));
            case "hold" -> server.player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "inv" -> inv(server.player(w[1]));
            case "screen" -> screen(server.player(w[1]));
            case "click" -> click(server.player(w[1]), Integer.parseInt(w[2]),
                    ClickType.valueOf((w.length > 3 ? w[3] : "left").toUpperCase(Locale.ROOT)));
            case "drag" -> drag(server.player(w[1]), Integer.parseInt(w[2]));
            case "close" -> server.player(w[1]).closeInventory();
            case "chat" -> chat(server.player(w[1]), line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
            case "login", "register" -> login(server.player(w[1]), w[0].equals("register"));
            case "money" -> money(w);
            case "economy" -> economy(switch (w[1]) {
                case "on" -> true;
                case "off" -> false;
                default -> throw new IllegalArgumentException("expected on or off: " + w[1]);
            });
            case "wait" -> {
                return Long.parseLong(w[1]);
            }
            case "stop" -> server.halt();
            default -> throw new IllegalArgumentException("unknown console line");
        }
        return 0;
    }

    private static boolean bool(String value) {
        if (!value.equals("true") && !value.equals("false")) {
            throw new IllegalArgumentException("expected true or false: " + value);
        }
        return value.equals("true");
    }

    // ---- commands ----

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = server.commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            if (!command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                sender.sendMessage("/" + parts[0]);
            }
        } catch (Throwable t) {
            server.log("SEVERE", "Server", "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private void complete(StandInPlayer player, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = server.commands.get(parts[0].toLowerCase(Locale.ROOT));
        List<String> out = parts.length == 1
                ? server.commands.keySet().stream().filter(label -> label.startsWith(parts[0])).sorted().toList()
                : command == null ? List.of()
                : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        player.say("completions: " + String.join(", ", out));
    }

    // ---- players ----

    private void join(String name, boolean op) {
        StandInPlayer player = server.join(name);
        server.setOp(player.getUniqueId(), op);
        server.economy.createPlayerAccount(player);
        // The join line is fixed and printed before PlayerJoinEvent is called, so listeners cannot
        // change or suppress it as setJoinMessage does on a server.
        server.print("[Server] " + name + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void login(StandInPlayer player, boolean register) {
        if (!server.authme) {
            throw new IllegalStateException("AuthMe is not installed (start with --authme)");
        }
        AuthMeApi.getInstance().setAuthenticated(player.getUniqueId(), true);
        server.getPluginManager().callEvent(register ? new RegisterEvent(player) : new LoginEvent(player));
    }

    private void chat(StandInPlayer player, String text) {
        Thread thread = new Thread(() -> {
            AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, text);
            server.getPluginManager().callEvent(legacy);
            boolean cancelled = legacy.isCancelled();
            if (!server.platform.equals("spigot")) {
                AsyncChatEvent modern = new AsyncChatEvent(true, player, Component.text(text));
                modern.setCancelled(cancelled);
                server.getPluginManager().callEvent(modern);
                cancelled = modern.isCancelled();
            }
            if (!cancelled) {
                // Every online player gets the original text in a fixed format; a server instead
                // uses the message, format and recipients, or Paper's renderer and viewers, that
                // listeners left on the event.
                server.onlinePlayers().forEach(p -> p.say("<" + player.getName() + "> " + text));
            }
        }, "Async Chat Thread");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void money(String[] w) {
        var account = server.getOfflinePlayer(StandInServer.uuid(w[1]));
        if (w.length > 2) {
            server.economy.setBalance(account.getUniqueId(), Double.parseDouble(w[2]));
        }
        server.print("[Server] " + w[1] + "'s balance: "
                + String.format(Locale.ROOT, "%.2f", server.economy.getBalance(account)));
    }

    private void economy(boolean on) {
        boolean registered = server.getServicesManager().getRegistration(Economy.class) != null;
        if (on && !registered) {
            server.getServicesManager().register(Economy.class, server.economy,
                    server.getPluginManager().getPlugin("Vault"), ServicePriority.Normal);
        } else if (!on && registered) {
            server.getServicesManager().unregister(server.economy);
        }
        server.print("[Server] Economy provider BloomTestEconomy " + (on ? "registered" : "unregistered"));
    }

    // ---- items ----

    private static ItemStack stack(String material, String amount) {
        Material type = Material.matchMaterial(material);
        if (type == null) {
            throw new IllegalArgumentException("unknown material " + material);
        }
        return new ItemStack(type, Integer.parseInt(amount));
    }

    private void give(String[] w) {
        StandInPlayer player = server.player(w[1]);
        ItemStack item = stack(w[2], w.length > 3 ? w[3] : "1");
        if (w.length > 4) {
            ItemMeta meta = item.getItemMeta();
            if (server.platform.equals("spigot")) {
                meta.setDisplayName(w[4]);
            } else {
                meta.displayName(Component.text(w[4]));
            }
            item.setItemMeta(meta);
        }
        player.give(item).values().forEach(left -> server.print("[Server] No room for " + describe(left)));
    }

    private void fill(StandInPlayer player, int slot, ItemStack item) {
        ItemStack box = player.getInventory().getItem(slot);
        if (box == null || !(box.getItemMeta() instanceof BlockStateMeta meta)
                || !(meta.getBlockState() instanceof ShulkerBox shulker)) {
            throw new IllegalArgumentException("no shulker box in slot " + slot);
        }
        shulker.getInventory().addItem(item).values()
                .forEach(left -> server.print("[Server] No room for " + describe(left)));
        meta.setBlockState(shulker);
        box.setItemMeta(meta);
        player.getInventory().setItem(slot, box);
    }

    /** "MATERIAL xN "name" | lore | lore" in plain text. */
    static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            out.append(" \"").append(plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            meta.lore().forEach(line -> out.append(" | ").append(plain(line)));
        }
        return out.toString();
    }

    private static String plain(Component text) {
        return strip(PlainTextComponentSerializer.plainText().serialize(text));
    }

    private void list(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                server.print("[Server]   " + slot + ": " + describe(item));
            }
        }
    }

    private void inv(StandInPlayer player) {
        server.print("[Server] " + player.getName() + "'s inventory (held slot "
                + player.getInventory().getHeldItemSlot() + "):");
        list(player.getInventory());
        ItemStack cursor = player.getItemOnCursor();
        if (!cursor.getType().isAir()) {
            server.print("[Server]   cursor: " + describe(cursor));
        }
    }

    private void screen(StandInPlayer player) {
        if (!player.menuOpen()) {
            server.print("[Server] " + player.getName() + " has no menu open");
            return;
        }
        Inventory top = player.view().getTopInventory();
        server.print("[Server] " + player.getName() + "'s screen: " + title(top) + " (" + top.getSize() + " slots)");
        list(top);
    }

    private static String title(Inventory inventory) {
        Object title = ((standin.item.SimpleInventory) inventory).title();
        return title instanceof Component c ? plain(c) : strip(String.valueOf(title));
    }

    // ---- clicks ----

    private void click(StandInPlayer player, int raw, ClickType type) {
        StandInPlayer.View view = player.view();
        if (view.inventory(raw) == null) {
            throw new IllegalArgumentException("raw slot " + raw + " is outside the open window");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.view() != view) {
            return;
        }
        Inventory inv = view.inventory(raw);
        int slot = view.slot(raw);
        ItemStack here = inv.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        boolean empty = here == null || here.getType().isAir();
        if (type == ClickType.SHIFT_LEFT || type == ClickType.SHIFT_RIGHT) {
            Inventory target = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            // With only the player's own inventory open a shift-click does nothing here, whereas a
            // server moves the stack between hotbar and main storage or onto armour.
            if (!empty && player.menuOpen()) {
                Map<Integer, ItemStack> left = target.addItem(here.clone());
                inv.setItem(slot, left.isEmpty() ? null : left.get(0));
            }
            return;
        }
        // Every click type other than the shift ones follows the left/right paths, so with an
        // empty cursor DROP, NUMBER_KEY or MIDDLE take half the stack, where a server would drop
        // it, swap it with a hotbar slot or clone it.
        if (cursor.getType().isAir()) {
            if (!empty) {
                ItemStack taken = here.clone();
                int take = type == ClickType.LEFT ? here.getAmount() : (here.getAmount() + 1) / 2;
                taken.setAmount(take);
                here.setAmount(here.getAmount() - take);
                inv.setItem(slot, here.getAmount() > 0 ? here : null);
                player.setItemOnCursor(taken);
            }
            return;
        }
        place(player, inv, slot, here, cursor, type == ClickType.LEFT ? cursor.getAmount() : 1, true);
    }

    /** Puts up to count items from the cursor into the slot; swaps unlike stacks when allowed. */
    private static void place(StandInPlayer player, Inventory inv, int slot, ItemStack here, ItemStack cursor,
            int count, boolean swap) {
        boolean empty = here == null || here.getType().isAir();
        if (!empty && !here.isSimilar(cursor)) {
            if (swap) {
                inv.setItem(slot, cursor);
                player.setItemOnCursor(here);
            }
            return;
        }
        int has = empty ? 0 : here.getAmount();
        int move = Math.min(count, Math.min(cursor.getMaxStackSize(), inv.getMaxStackSize()) - has);
        if (move <= 0) {
            return;
        }
        ItemStack placed = cursor.clone();
        placed.setAmount(has + move);
        inv.setItem(slot, placed);
        cursor.setAmount(cursor.getAmount() - move);
        player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
    }

    private void drag(StandInPlayer player, int raw) {
        StandInPlayer.View view = player.view();
        if (view.inventory(raw) == null) {
            throw new IllegalArgumentException("raw slot " + raw + " is outside the open window");
        }
        InventoryDragEvent event = new InventoryDragEvent(view, Set.of(raw));
        server.getPluginManager().callEvent(event);
        ItemStack cursor = player.getItemOnCursor();
        if (!event.isCancelled() && player.view() == view && !cursor.getType().isAir()) {
            Inventory inv = view.inventory(raw);
            place(player, inv, view.slot(raw), inv.getItem(view.slot(raw)), cursor, cursor.getAmount(), false);
        }
    }

    /** The player drops the stack and picks it up again (what closing a window does to the cursor). */
    void pickUp(StandInPlayer player, ItemStack stack) {
        boolean[] removed = {false};
        // The dropped item is a proxy answering only getItemStack, getLocation, remove and the
        // Object methods; a listener calling any other Item method gets
        // UnsupportedOperationException, and remove only sets a flag, so the stack is then neither
        // given back nor reported as left on the ground.
        Item item = (Item) Proxy.newProxyInstance(Item.class.getClassLoader(), new Class<?>[] {Item.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getItemStack" -> stack;
                    case "getLocation" -> player.getLocation();
                    case "remove" -> removed[0] = true;
                    case "toString" -> "Item{" + describe(stack) + "}";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && !removed[0]) {
            player.give(stack).values().forEach(left -> server.print("[Server] " + describe(left)
                    + " stays on the ground"));
        } else if (!removed[0]) {
            server.print("[Server] " + describe(stack) + " stays on the ground");
        }
    }
}
