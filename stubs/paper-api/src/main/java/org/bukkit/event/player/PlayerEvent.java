// Stand-in for the Paper API: an event about a player in play.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public abstract class PlayerEvent extends Event {

    private final Player player;

    public PlayerEvent(@NotNull Player who) {
        this.player = who;
    }

    public final @NotNull Player getPlayer() {
        return player;
    }
}
