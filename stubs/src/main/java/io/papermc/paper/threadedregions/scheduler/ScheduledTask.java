package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Folia's scheduled task. */
public interface ScheduledTask {
    Plugin getOwningPlugin();

    CancelledState cancel();

    boolean isCancelled();

    /** Stand-in for the result of a cancel request. */
    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        ALREADY_EXECUTED
    }
}
