// Stand-in for the Paper API: the server that the static Bukkit class hands on to.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This declares only a small subset of the methods of Bukkit's Server interface, which has many
 * more.
 */
public interface Server {

    @NotNull String getName();

    @NotNull String getVersion();

    boolean getOnlineMode();

    @NotNull Collection<? extends Player> getOnlinePlayers();

    @Nullable Player getPlayer(@NotNull UUID id);

    @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID id);

    @NotNull List<World> getWorlds();

    @Nullable World getWorld(@NotNull UUID uid);

    boolean isPrimaryThread();

    @NotNull PluginManager getPluginManager();

    @NotNull BukkitScheduler getScheduler();

    @Nullable PluginCommand getPluginCommand(@NotNull String name);
}
