package io.papermc.paper.threadedregions;

/** Stand-in for Folia's regionized server; only its presence matters (platform detection). */
public final class RegionizedServer {
    private RegionizedServer() {
    }
}
