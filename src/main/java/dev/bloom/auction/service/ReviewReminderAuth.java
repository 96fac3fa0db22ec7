/*
 * Holds review reminders back until AuthMe reports a player authenticated. tryInstall returns an
 * instance only when AuthMe is enabled and its login and register event classes resolve by
 * reflection, and it registers MONITOR listeners for both events. Callers ask shouldDefer, queue
 * the player with awaitLogin, or drop them with forget. When either event fires for a queued
 * player, the UUID is removed and onAuthenticated runs once. Without AuthMe's v3 API every player
 * is deferred.
 */
package dev.bloom.auction.service;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Holds review reminders until a player has authenticated on auth-gated servers. AuthMe stores
 * sessions, so a recently-authenticated player may pass immediately; new sessions are deferred until
 * AuthMe's login or registration event fires.
 */
final class ReviewReminderAuth implements Listener {

    /**
     * Used both to check that the plugin is enabled and in log messages.
     */
    private static final String AUTHME = "AuthMe";

    private final Plugin plugin;
    private final Logger logger;
    private final Consumer<Player> onAuthenticated;
    /**
     * Removal in authenticated is what makes the callback fire at most once per awaitLogin.
     */
    private final Set<UUID> awaiting = ConcurrentHashMap.newKeySet();

    private final String name;
    /**
     * Both authApi and isAuthenticated stay null when the v3 API lookup fails; shouldDefer then
     * always returns true.
     */
    private final Object authApi;
    private final Method isAuthenticated;

    private ReviewReminderAuth(Plugin plugin, String name, Object authApi, Method isAuthenticated,
                               Consumer<Player> onAuthenticated) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.name = name;
        this.authApi = authApi;
        this.onAuthenticated = onAuthenticated;
        this.isAuthenticated = isAuthenticated;
    }

    /** Detect an installed auth guard. */
    static ReviewReminderAuth tryInstall(Plugin plugin, Consumer<Player> onAuthenticated) {
        // Returns null when no supported guard is found, so callers must check for null.
        return tryAuthMe(plugin, onAuthenticated);
    }

    private static ReviewReminderAuth tryAuthMe(Plugin plugin, Consumer<Player> onAuthenticated) {
        if (!Bukkit.getPluginManager().isPluginEnabled(AUTHME)) {
            return null;
        }
        try {
            // The classes are looked up by name, so this code needs no compile-time AuthMe
            // dependency. A missing event class or getPlayer method makes the whole install return
            // null.
            Class<?> loginEvent = Class.forName("fr.xephi.authme.events.LoginEvent");
            Class<?> registerEvent = Class.forName("fr.xephi.authme.events.RegisterEvent");
            Method getPlayer = loginEvent.getMethod("getPlayer");
            Method getRegisteredPlayer = registerEvent.getMethod("getPlayer");

            Object authApi = null;
            Method authCheck = null;
            try {
                Class<?> api = Class.forName("fr.xephi.authme.api.v3.AuthMeApi");
                authApi = api.getMethod("getInstance").invoke(null);
                authCheck = api.getMethod("isAuthenticated", OfflinePlayer.class);
            } catch (ReflectiveOperationException optional) {
                // No public session query available. Fall back to deferring every session until AuthMe's
                // login/register event proves the player actually authenticated this time.
            }

            ReviewReminderAuth gate = new ReviewReminderAuth(plugin, AUTHME, authApi, authCheck, onAuthenticated);
            // Both events route to the same authenticated method, so a player who registers and a
            // player who logs in are treated alike.
            register(plugin, loginEvent, gate, event -> gate.authenticated((Player) getPlayer.invoke(event)));
            register(plugin, registerEvent, gate, event -> gate.authenticated((Player) getRegisteredPlayer.invoke(event)));
            plugin.getLogger().info("[review-reminder] AuthMe detected; reminders run after login.");
            return gate;
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().log(Level.FINE, "[review-reminder] AuthMe is present but its API could not be hooked", e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void register(Plugin plugin, Class<?> type, Listener listener, EventHandler handler) {
        // The cast is unchecked, so the executor below re-checks each event with isInstance before
        // handling it.
        Class<? extends Event> eventType = (Class<? extends Event>) type;
        EventExecutor executor = (ignored, event) -> {
            if (!eventType.isInstance(event)) {
                return;
            }
            try {
                handler.handle(event);
            } catch (ReflectiveOperationException e) {
                plugin.getLogger().log(Level.FINE, "[review-reminder] " + eventType.getSimpleName() + " handler failed", e);
            }
        };
        // MONITOR priority with ignoreCancelled true, so cancelled login or register events never
        // release a reminder.
        Bukkit.getPluginManager().registerEvent(eventType, listener, EventPriority.MONITOR, executor, plugin, true);
    }

    /** True when this player is auth-gated and should receive the reminder after the next login. */
    boolean shouldDefer(Player player) {
        if (isAuthenticated != null && authApi != null) {
            try {
                // Inverts AuthMe's answer. A failed query defers, so an uncertain player waits for
                // the login event rather than getting the reminder early.
                return !(boolean) isAuthenticated.invoke(authApi, player);
            } catch (ReflectiveOperationException e) {
                logger.log(Level.FINE, "[review-reminder] Could not query " + name + " authentication state", e);
                return true;
            }
        }
        return true;
    }

    void awaitLogin(Player player) {
        awaiting.add(player.getUniqueId());
    }

    void forget(UUID id) {
        awaiting.remove(id);
    }

    private void authenticated(Player player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUniqueId();
        // remove returns false for players not queued, so duplicate events or players never passed
        // to awaitLogin do nothing.
        if (!awaiting.remove(id)) {
            return;
        }
        onAuthenticated.accept(player);
    }

    /** Event callback that may throw reflective exceptions; the executor logs them. */
    @FunctionalInterface
    private interface EventHandler {
        void handle(Event event) throws ReflectiveOperationException;
    }
}
