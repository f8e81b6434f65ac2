// Stand-in for the Paper API: a player respawns.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PlayerRespawnEvent extends PlayerEvent {

    public PlayerRespawnEvent(@NotNull Player player) {
        super(player);
    }
}
