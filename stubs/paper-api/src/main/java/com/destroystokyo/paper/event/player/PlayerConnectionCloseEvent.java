// Stand-in for the Paper API: a client's connection has closed, in whatever phase.
package com.destroystokyo.paper.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public class PlayerConnectionCloseEvent extends Event {

    private final UUID playerUniqueId;

    public PlayerConnectionCloseEvent(@NotNull UUID playerUniqueId, @NotNull String playerName, @NotNull InetAddress ipAddress, boolean async) {
        super(async);
        this.playerUniqueId = playerUniqueId;
    }

    public @NotNull UUID getPlayerUniqueId() {
        return playerUniqueId;
    }
}
