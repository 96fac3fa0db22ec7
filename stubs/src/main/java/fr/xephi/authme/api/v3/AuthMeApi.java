package fr.xephi.authme.api.v3;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.OfflinePlayer;

/** Stand-in for AuthMe's API: players are authenticated once the stand-in server logs them in. */
public final class AuthMeApi {
    private static final AuthMeApi INSTANCE = new AuthMeApi();
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();

    private AuthMeApi() {
    }

    public static AuthMeApi getInstance() {
        return INSTANCE;
    }

    public boolean isAuthenticated(OfflinePlayer player) {
        return authenticated.contains(player.getUniqueId());
    }

    /** Called by the stand-in server on login and quit. */
    public void setAuthenticated(UUID player, boolean value) {
        if (value) {
            authenticated.add(player);
        } else {
            authenticated.remove(player);
        }
    }
}
