// Stand-in for the Paper API: a world is unloading.
package org.bukkit.event.world;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public class WorldUnloadEvent extends WorldEvent {

    public WorldUnloadEvent(@NotNull World world) {
        super(world);
    }
}
