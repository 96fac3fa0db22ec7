package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** Stand-in for Paper's asynchronous chat event. */
public final class AsyncChatEvent extends PlayerEvent implements Cancellable {
    /**
     * The message is fixed here, unlike Paper, where listeners may replace it.
     */
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.message = message;
    }

    public Component message() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
