/*
 * AuthMe's own event declares a static handler list; this stub declares none.
 */
package fr.xephi.authme.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Stand-in for AuthMe's login event. */
public class LoginEvent extends Event {
    private final Player player;

    public LoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
