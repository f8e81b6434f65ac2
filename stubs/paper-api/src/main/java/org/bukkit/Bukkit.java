// Stand-in for the Paper API: static access to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static @NotNull Server getServer() {
        return server;
    }

    public static void setServer(@NotNull Server server) {
        // Any earlier server is overwritten here, while Bukkit itself throws
        // UnsupportedOperationException when a server is already set.
        Bukkit.server = server;
    }

    public static @NotNull String getName() {
        return server.getName();
    }

    public static @NotNull String getVersion() {
        return server.getVersion();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static @NotNull Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static @Nullable Player getPlayer(@NotNull UUID id) {
        return server.getPlayer(id);
    }

    public static @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static @NotNull List<World> getWorlds() {
        return server.getWorlds();
    }

    public static @Nullable World getWorld(@NotNull UUID uid) {
        return server.getWorld(uid);
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static @NotNull PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static @NotNull BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
