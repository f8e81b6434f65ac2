// Stand-in for a Paper server: the main thread, ticking every 50 ms, and the plug-in scheduler on it.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Unlike Paper's scheduler, which refuses tasks for a disabled plug-in, this one takes them
 * without complaint, and it drops a plug-in's tasks only when they next come due, not when the
 * plug-in is disabled.
 */
final class Scheduler implements BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private volatile Thread mainThread;

    /**
     * A task of the server itself has no owner; a plug-in's task ends when its plug-in is disabled.
     */
    final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable work;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable work, long delay, long period) {
            this.owner = owner;
            this.work = work;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            // A caller blocked on callSyncMethod wakes instead of waiting forever.
            if (work instanceof Future<?> future) {
                future.cancel(false);
            }
        }
    }

    synchronized Task schedule(Plugin owner, Runnable work, long delay, long period) {
        Task task = new Task(owner, work, delay, period);
        tasks.add(task);
        return task;
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero runs the task once here; Paper's runTaskTimer treats zero as one tick
        // and repeats.
        return schedule(plugin, task, delay, period);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        schedule(plugin, future, 1, 0);
        return future;
    }

    /**
     * Runs on the calling thread, which becomes the main thread, until the process exits.
     */
    void loop() throws InterruptedException {
        mainThread = Thread.currentThread();
        while (true) {
            long start = System.currentTimeMillis();
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                currentTick++;
                tasks.removeIf(task -> task.cancelled);
                for (Task task : tasks) {
                    if (task.nextTick <= currentTick) {
                        due.add(task);
                    }
                }
            }
            for (Task task : due) {
                run(task);
            }
            Thread.sleep(Math.max(0, TICK_MILLIS - (System.currentTimeMillis() - start)));
        }
    }

    private void run(Task task) {
        if (task.cancelled) {
            return;
        }
        if (task.owner != null && !task.owner.isEnabled()) {
            task.cancel();
            return;
        }
        try {
            task.work.run();
        } catch (Throwable ex) {
            Logger.getLogger("Server").log(Level.WARNING, "Task threw an exception", ex);
        }
        synchronized (this) {
            if (task.period > 0) {
                task.nextTick = currentTick + task.period;
            } else {
                task.cancelled = true;
            }
        }
    }
}
