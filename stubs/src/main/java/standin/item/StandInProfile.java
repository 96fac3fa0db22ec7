package standin.item;

import java.net.URL;
import java.util.UUID;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** Stand-in player profile of the server API: an id, a name and a skin URL. */
public final class StandInProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private Textures textures = new Textures();

    public StandInProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("a profile needs an id or a name");
        }
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    @Override
    public void setTextures(PlayerTextures value) {
        // Only the skin is carried over; the server's PlayerTextures also holds a cape and a skin
        // model, which this stub neither stores nor copies.
        textures = new Textures();
        textures.skin = value == null ? null : value.getSkin();
    }

    @Override
    public StandInProfile clone() {
        StandInProfile copy = new StandInProfile(id, name);
        copy.setTextures(textures);
        return copy;
    }

    private static final class Textures implements PlayerTextures {
        private URL skin;

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL url) {
            skin = url;
        }
    }
}
