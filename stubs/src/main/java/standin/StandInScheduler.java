package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.PriorityQueue;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Stand-in main-thread scheduler (Bukkit's and Folia's global/entity ones): queued anywhere, run when due. */
final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler {
    private final StandInServer server;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            (a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Integer.compare(a.id, b.id));
    private int ids;
    private volatile long tick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    long tick() {
        return tick;
    }

    /** A queued task; owner is the player of an entity scheduler, retired its callback. */
    final class Task implements ScheduledTask {
        private final int id;
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private final StandInPlayer owner;
        private final Runnable retired;
        private long due;
        private volatile boolean cancelled;
        private volatile boolean executed;

        Task(int id, Plugin plugin, Consumer<ScheduledTask> body, long due, long period, StandInPlayer owner,
                Runnable retired) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
            this.owner = owner;
            this.retired = retired;
        }

        BukkitTask bukkit() {
            return new BukkitTask() {
                @Override
                public int getTaskId() {
                    return id;
                }

                @Override
                public boolean isCancelled() {
                    return cancelled;
                }

                @Override
                public void cancel() {
                    Task.this.cancel();
                }
            };
        }

        @Override
        public Plugin getOwningPlugin() {
            return plugin;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public CancelledState cancel() {
            synchronized (StandInScheduler.this) {
                if (cancelled) {
                    return CancelledState.CANCELLED_ALREADY;
                }
                if (executed && period <= 0) {
                    return CancelledState.ALREADY_EXECUTED;
                }
                cancelled = true;
                queue.remove(this);
                return CancelledState.CANCELLED_BY_CALLER;
            }
        }
    }

    synchronized Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period,
            StandInPlayer owner, Runnable retired) {
        if (!plugin.isEnabled()) {
            // IllegalStateException here, where Bukkit throws IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(++ids, plugin, body, tick + Math.max(0, delay), period, owner, retired);
        queue.add(task);
        return task;
    }

    synchronized void cancelTasks(Plugin plugin) {
        // Dropped tasks keep isCancelled false, unlike Bukkit, where tasks cancelled this way
        // report as cancelled.
        queue.removeIf(task -> task.plugin == plugin);
    }

    /** Starts the next tick; called by the main thread only. */
    void advance() {
        tick++;
    }

    /** Runs every task due by now, including those queued while running; main thread only. */
    void runDue() {
        while (true) {
            Task task;
            synchronized (this) {
                task = queue.peek();
                if (task == null || task.due > tick) {
                    return;
                }
                queue.poll();
            }
            if (task.owner != null && task.owner.retired()) {
                if (task.retired != null) {
                    run(task, ignored -> task.retired.run());
                }
                continue;
            }
            run(task, task.body);
            synchronized (this) {
                task.executed = true;
                if (task.period > 0 && !task.cancelled) {
                    task.due = tick + task.period;
                    queue.add(task);
                }
            }
        }
    }

    private void run(Task task, Consumer<ScheduledTask> body) {
        try {
            body.accept(task);
        } catch (Throwable t) {
            server.log("WARNING", "Server", "Task #" + task.id + " for " + task.plugin.getName()
                    + " generated an exception", t);
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, ignored -> task.run(), 0, 0, null, null).bukkit();
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, ignored -> task.run(), delay, 0, null, null).bukkit();
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; Bukkit turns 0 into 1 but runs a task with a
        // negative period only once.
        return schedule(plugin, ignored -> task.run(), delay, Math.max(1, period), null, null).bukkit();
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        schedule(plugin, ignored -> run.run(), 0, 0, null, null);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, positive(delayTicks), 0, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks) {
        return schedule(plugin, task, positive(initialDelayTicks), positive(periodTicks), null, null);
    }

    static long positive(long ticks) {
        if (ticks < 1) {
            throw new IllegalArgumentException("Delay ticks may not be <= 0");
        }
        return ticks;
    }
}
