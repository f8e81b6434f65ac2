// Stand-in for the Paper API: a player in play.
package org.bukkit.entity;

import io.papermc.paper.connection.PlayerGameConnection;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.player.PlayerKickEvent;
import org.jetbrains.annotations.Nullable;

public interface Player extends HumanEntity, OfflinePlayer {

    void kick(@Nullable Component message, PlayerKickEvent.Cause cause);

    PlayerGameConnection getConnection();
}
