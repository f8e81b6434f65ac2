// Stand-in for the Paper API: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.permissions.ServerOperator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OfflinePlayer extends ServerOperator {

    @NotNull UUID getUniqueId();

    @Nullable String getName();

    boolean isOnline();
}
