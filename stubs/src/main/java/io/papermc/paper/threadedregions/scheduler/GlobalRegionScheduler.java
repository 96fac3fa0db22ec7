package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Stand-in for Folia's global region scheduler. */
public interface GlobalRegionScheduler {
    /**
     * Folia's interface also has run and cancelTasks, which this stub omits.
     */
    void execute(Plugin plugin, Runnable run);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks);
}
