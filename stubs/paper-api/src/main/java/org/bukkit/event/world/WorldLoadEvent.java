// Stand-in for the Paper API: a world has loaded.
package org.bukkit.event.world;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public class WorldLoadEvent extends WorldEvent {

    public WorldLoadEvent(@NotNull World world) {
        super(world);
    }
}
