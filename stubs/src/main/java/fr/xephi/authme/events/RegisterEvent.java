/*
 * AuthMe's own event declares a static handler list; this stub declares none.
 */
package fr.xephi.authme.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Stand-in for AuthMe's registration event. */
public class RegisterEvent extends Event {
    private final Player player;

    public RegisterEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
