// Stand-in for the Paper API: plug-ins, their listeners and the registered permissions.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PluginManager {

    @Nullable Permission getPermission(@NotNull String name);

    boolean isPluginEnabled(@NotNull String name);

    void registerEvents(@NotNull Listener listener, @NotNull Plugin plugin);
}
