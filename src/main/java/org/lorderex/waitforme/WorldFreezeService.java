/*
 * Freezes every loaded world by turning off the daylight and weather cycles and setting random
 * tick speed to 0. Each world's original values are saved under its UUID so they can be put back.
 * While the frozen flag is set, newly loaded worlds are frozen too and spawns for the listed
 * reasons should be cancelled. restoreAllWorlds clears the flag, reapplies the saved values to the
 * worlds still loaded and forgets all saved entries.
 */
package org.lorderex.waitforme;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;

public final class WorldFreezeService {

    /**
     * Spawn reasons cancelled while frozen. Reasons not listed here, such as breeding or command
     * spawns, still go through.
     */
    private static final Set<SpawnReason> FROZEN_SPAWN_REASONS = EnumSet.of(
            SpawnReason.NATURAL,
            SpawnReason.JOCKEY,
            SpawnReason.SPAWNER,
            SpawnReason.TRIAL_SPAWNER,
            SpawnReason.REINFORCEMENTS,
            SpawnReason.PATROL,
            SpawnReason.RAID,
            SpawnReason.VILLAGE_INVASION,
            SpawnReason.NETHER_PORTAL,
            SpawnReason.LIGHTNING,
            SpawnReason.TRAP,
            SpawnReason.DEFAULT
    );

    /**
     * The fields are boxed so a rule value that could not be read stays null and is skipped on
     * restore.
     */
    private record SavedWorldRules(Boolean daylightCycle, Boolean weatherCycle, Integer randomTickSpeed) {}

    private final Map<UUID, SavedWorldRules> savedRules = new HashMap<>();
    private boolean frozen = false;

    public boolean isFrozen() {
        return frozen;
    }

    public void freezeAllWorlds() {
        frozen = true;
        for (World world : Bukkit.getWorlds()) {
            freezeWorld(world);
        }
    }

    /**
     * Keeps worlds loaded during a freeze consistent with the rest.
     */
    public void handleWorldLoad(World world) {
        if (frozen) {
            freezeWorld(world);
        }
    }

    public void handleWorldUnload(World world) {
        // Restores an unloading world's rules and drops its entry even while frozen, so a later
        // reload of that world saves fresh values.
        SavedWorldRules original = savedRules.remove(world.getUID());
        if (original != null) {
            applyRules(world, original);
        }
    }

    public void restoreAllWorlds() {
        frozen = false;
        // Worlds that are no longer loaded are skipped, and their saved values are discarded by
        // the clear below.
        for (var entry : Map.copyOf(savedRules).entrySet()) {
            World world = Bukkit.getWorld(entry.getKey());
            if (world != null) {
                applyRules(world, entry.getValue());
            }
        }
        savedRules.clear();
    }

    public boolean shouldCancelSpawn(SpawnReason reason) {
        return frozen && FROZEN_SPAWN_REASONS.contains(reason);
    }

    private void freezeWorld(World world) {
        UUID worldId = world.getUID();
        // Keep the first saved values so repeated freezes don't overwrite the originals.
        if (!savedRules.containsKey(worldId)) {
            Boolean originalDaylight = world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE);
            Boolean originalWeather = world.getGameRuleValue(GameRule.DO_WEATHER_CYCLE);
            Integer originalTickSpeed = world.getGameRuleValue(GameRule.RANDOM_TICK_SPEED);
            savedRules.put(worldId, new SavedWorldRules(originalDaylight, originalWeather, originalTickSpeed));
        }

        // These are applied on every freeze, including repeats, so rules changed while frozen are
        // forced back.
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        world.setGameRule(GameRule.RANDOM_TICK_SPEED, 0);
    }

    private void applyRules(World world, SavedWorldRules rules) {
        // Each rule is restored independently, leaving the world's current value wherever the
        // saved one is null.
        if (rules.daylightCycle() != null) {
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, rules.daylightCycle());
        }
        if (rules.weatherCycle() != null) {
            world.setGameRule(GameRule.DO_WEATHER_CYCLE, rules.weatherCycle());
        }
        if (rules.randomTickSpeed() != null) {
            world.setGameRule(GameRule.RANDOM_TICK_SPEED, rules.randomTickSpeed());
        }
    }
}
