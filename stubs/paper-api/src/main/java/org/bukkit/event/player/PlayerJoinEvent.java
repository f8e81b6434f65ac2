// Stand-in for the Paper API: a player has joined.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(@NotNull Player player) {
        super(player);
    }
}
