package org.bukkit.scheduler;

/** Stand-in for Bukkit's scheduled task handle. */
public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
