// Stand-in for the Paper API: a player is leaving play.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(@NotNull Player player) {
        super(player);
    }
}
