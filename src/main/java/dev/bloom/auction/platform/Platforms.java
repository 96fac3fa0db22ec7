package dev.bloom.auction.platform;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Chooses the platform at enable time, by what the server actually provides rather than its
 * version string. The Paper and Folia implementations are loaded reflectively, so they are only
 * resolved on a server that has their classes.
 */
public final class Platforms {

    private static final String PAPER = "dev.bloom.auction.platform.paper.PaperPlatform";
    private static final String FOLIA = "dev.bloom.auction.platform.paper.FoliaPlatform";

    private Platforms() {
    }

    /**
     * @return the most capable platform the running server supports
     * @throws IllegalStateException when the Paper or Folia implementation is missing or broken
     */
    public static Platform detect(Plugin plugin) {
        // Folia ships Paper's classes too, so it must be checked first. Otherwise Folia would get
        // PaperPlatform, which schedules through the Bukkit scheduler, and Folia does not offer
        // that.
        if (present("io.papermc.paper.threadedregions.RegionizedServer")) {
            return load(FOLIA, plugin);
        }
        // Paper needs both its chat event and its byte item serialization; anything else takes
        // the Spigot path.
        if (present("io.papermc.paper.event.player.AsyncChatEvent") && hasPaperItemBytes()) {
            return load(PAPER, plugin);
        }
        return new SpigotPlatform(plugin);
    }

    private static boolean present(String className) {
        try {
            // Passing false loads the class without running its static initializers, so probing
            // has no side effects.
            Class.forName(className, false, Platforms.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        }
    }

    private static boolean hasPaperItemBytes() {
        try {
            // Both methods must exist. If either is missing, the server takes the Spigot path.
            ItemStack.class.getMethod("serializeAsBytes");
            ItemStack.class.getMethod("deserializeBytes", byte[].class);
            return true;
        } catch (NoSuchMethodException missing) {
            return false;
        }
    }

    private static Platform load(String className, Plugin plugin) {
        try {
            // A missing public constructor taking a Plugin also ends in the catch below.
            return (Platform) Class.forName(className, true, Platforms.class.getClassLoader())
                    .getConstructor(Plugin.class).newInstance(plugin);
        } catch (ReflectiveOperationException failure) {
            // These classes ship in the jar, so a miss here means a broken jar.
            throw new IllegalStateException("Bloom's " + className + " is missing or broken in "
                    + "this jar", failure);
        }
    }
}
