// Stand-in for the Paper API: a creature is about to spawn, for a reason.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public class CreatureSpawnEvent extends Event implements Cancellable {

    private final SpawnReason spawnReason;
    private boolean cancelled;

    /**
     * The spawnee is dropped, unlike in Bukkit's event, which returns it from getEntity.
     */
    public CreatureSpawnEvent(@NotNull LivingEntity spawnee, @NotNull SpawnReason spawnReason) {
        this.spawnReason = spawnReason;
    }

    public @NotNull SpawnReason getSpawnReason() {
        return spawnReason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum SpawnReason {
        NATURAL,
        JOCKEY,
        SPAWNER,
        TRIAL_SPAWNER,
        SPAWNER_EGG,
        LIGHTNING,
        NETHER_PORTAL,
        REINFORCEMENTS,
        PATROL,
        RAID,
        VILLAGE_INVASION,
        TRAP,
        COMMAND,
        DEFAULT
    }
}
