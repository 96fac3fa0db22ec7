package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import standin.item.SimpleInventory;

/** Stand-in for an online player: permissions, game mode, inventory, open view and cursor. */
final class StandInPlayer extends StandInSender implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final PermissionAttachment attachment;
    private final Backpack inventory = new Backpack();
    private final View own;
    private volatile View view;
    private volatile ItemStack cursor;
    private volatile GameMode mode = GameMode.SURVIVAL;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.perm = new PermissibleBase(this);
        this.attachment = perm.addAttachment(server.self);
        this.own = new View(new SimpleInventory(this, 5, "Crafting"));
        this.view = own;
    }

    /** The 36-slot player inventory with a held hotbar slot. */
    final class Backpack extends SimpleInventory implements PlayerInventory {
        private volatile int held;

        /**
         * Holds only the 36 storage slots, with no armour or off-hand slots, unlike Bukkit's
         * player inventory, whose contents hold 41.
         */
        Backpack() {
            super(StandInPlayer.this, 36, "Inventory");
        }

        @Override
        public int getHeldItemSlot() {
            return held;
        }

        @Override
        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) {
                throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            }
            held = slot;
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack item = getItem(held);
            return item == null ? new ItemStack(Material.AIR) : item;
        }
    }

    /** An open window: a top inventory over this player's own; raw slots run top first. */
    final class View implements InventoryView {
        private final Inventory top;

        View(Inventory top) {
            this.top = top;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return inventory;
        }

        @Override
        public HumanEntity getPlayer() {
            return StandInPlayer.this;
        }

        /** The inventory and its slot for a raw slot, or null outside the window. */
        Inventory inventory(int raw) {
            return raw < 0 ? null : raw < top.getSize() ? top : raw < top.getSize() + inventory.getSize() ? inventory : null;
        }

        int slot(int raw) {
            return raw < top.getSize() ? raw : raw - top.getSize();
        }
    }

    View view() {
        return view;
    }

    boolean menuOpen() {
        return view != own;
    }

    @Override
    void say(String text) {
        server.print("[" + name + "] " + text);
    }

    // ---- CommandSender ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    boolean retired() {
        return !online;
    }

    void quit() {
        closeInventory();
        online = false;
        server.left(this);
    }

    // ---- permissions ----

    @Override
    public boolean isOp() {
        return server.ops.contains(id);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(id, value);
    }

    // ---- entity ----

    @Override
    public Location getLocation() {
        // Always this fixed point, unlike a real player, whose location follows their movement.
        return new Location(0, 64, 0);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("a player cannot be removed");
    }

    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return online ? server.scheduler().schedule(plugin, task, 0, 0, StandInPlayer.this, retired) : null;
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                    long delayTicks) {
                return online ? server.scheduler().schedule(plugin, task, StandInScheduler.positive(delayTicks), 0,
                        StandInPlayer.this, retired) : null;
            }
        };
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        // Only prints the sound name; location, category, volume and pitch are ignored, where
        // Bukkit plays the sound to the client.
        say("sound " + sound);
    }

    /**
     * Empty body: nothing is saved, unlike Bukkit, which writes the player's data to disk.
     */
    @Override
    public void saveData() {
    }

    @Override
    public GameMode getGameMode() {
        return mode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // Fires no PlayerGameModeChangeEvent and accepts null, unlike Bukkit, which fires that
        // event and rejects null.
        this.mode = mode;
    }

    // ---- inventory ----

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // Fires no InventoryOpenEvent, so the window always opens, unlike Bukkit, where a
        // cancelled open event keeps it shut.
        closeInventory();
        view = new View(top);
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == own) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view = own;
        ItemStack held = cursor;
        cursor = null;
        if (held != null && !held.getType().isAir()) {
            server.pickUp(this, held);
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        ItemStack item = cursor;
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    HashMap<Integer, ItemStack> give(ItemStack item) {
        return inventory.addItem(item);
    }
}
