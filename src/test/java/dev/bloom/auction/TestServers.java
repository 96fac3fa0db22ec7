package dev.bloom.auction;

import dev.bloom.auction.libs.bstats.bukkit.Metrics;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;

import standin.StandInServer;

/**
 * Starts a stand-in server running the plug-in as built: its classes directory and the relocated
 * libraries jar. The bundled config.yml keeps metrics off.
 */
public final class TestServers {

    private TestServers() {
    }

    /** A server in dir on "paper", "spigot" or "folia", with AuthMe present when asked. */
    public static StandInServer start(Path dir, String platform, boolean authme) {
        return StandInServer.start(dir, platform, authme,
                List.of(codeSource(BloomAuctionPlugin.class), codeSource(Metrics.class)));
    }

    private static Path codeSource(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
