// Stand-in for the Paper API: runs plug-in work on the main thread.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Declares only four of the real scheduler's many methods.
 */
public interface BukkitScheduler {

    @NotNull BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task);

    @NotNull BukkitTask runTaskLater(@NotNull Plugin plugin, @NotNull Runnable task, long delay);

    @NotNull BukkitTask runTaskTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period);

    <T> @NotNull Future<T> callSyncMethod(@NotNull Plugin plugin, @NotNull Callable<T> task);
}
