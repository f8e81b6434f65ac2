// Stand-in for the Paper API: an event about a world.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public abstract class WorldEvent extends Event {

    private final World world;

    public WorldEvent(@NotNull World world) {
        this.world = world;
    }

    public @NotNull World getWorld() {
        return world;
    }
}
