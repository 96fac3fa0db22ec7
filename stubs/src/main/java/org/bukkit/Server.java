package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's server interface; standin.StandInServer implements it. */
public interface Server {
    Inventory createInventory(InventoryHolder owner, int size, Component title);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    PlayerProfile createPlayerProfile(UUID id, String name);

    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    /**
     * Spigot's Server lacks this and isOwnedByCurrentRegion, which Paper and Folia add; this stub
     * gives both to every platform it imitates.
     */
    GlobalRegionScheduler getGlobalRegionScheduler();

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayerIfCached(String name);

    OfflinePlayer[] getOfflinePlayers();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    boolean isOwnedByCurrentRegion(Entity entity);

    boolean isPrimaryThread();
}
