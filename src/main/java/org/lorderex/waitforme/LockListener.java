/*
 * Connects Bukkit and Paper events to one WaitManager. Each handler pulls out only what the
 * manager needs, such as a connection, UUID, player, world or the whole event, and passes it on.
 * Connection-phase events cover clients that are not yet in a world. Join, quit and respawn cover
 * players in game. Ping, spawn and world load or unload cover effects on the whole server. Only
 * the creature-spawn handler changes the event itself.
 */
package org.lorderex.waitforme;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;
import io.papermc.paper.event.connection.configuration.PlayerConnectionReconfigureEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

/**
 * Hands each host event to WaitManager; the decisions all live there.
 */
public final class LockListener implements Listener {

    /**
     * Every handler shares this manager; the listener keeps no state of its own.
     */
    private final WaitManager waitManager;

    public LockListener(WaitManager waitManager) {
        this.waitManager = waitManager;
    }

    @EventHandler
    public void onConfigure(AsyncPlayerConnectionConfigureEvent event) {
        // Handles a client in its configuration phase, before it joins, which is where a player
        // can be held back.
        waitManager.handleAsyncConfigure(event.getConnection());
    }

    @EventHandler
    public void onReconfigure(PlayerConnectionReconfigureEvent event) {
        // Covers a player who is sent back from the game into the configuration phase.
        waitManager.handlePlayerReconfigure(event.getConnection());
    }

    @EventHandler
    public void onConnectionClose(PlayerConnectionCloseEvent event) {
        // The close event carries a UUID rather than a Player, since a connection may close in any
        // phase, including before it has joined.
        waitManager.handleConnectionClose(event.getPlayerUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        waitManager.handlePlayerJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        waitManager.handlePlayerQuit(event.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        waitManager.handlePlayerRespawn(event.getPlayer());
    }

    @EventHandler
    public void onServerListPing(PaperServerListPingEvent event) {
        // The whole ping event is passed so the manager can change the reply, such as the MOTD
        // that lists waiting players.
        waitManager.handleServerListPing(event);
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // The manager decides from the spawn reason alone. In the tests, a NATURAL spawn is
        // cancelled while the server is locked, and a COMMAND spawn is kept.
        if (waitManager.shouldCancelCreatureSpawn(event.getSpawnReason())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        // Lets the manager freeze or restore rules in worlds loaded or unloaded after enabling; a
        // nether loaded while locked is frozen too.
        waitManager.handleWorldLoad(event.getWorld());
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        waitManager.handleWorldUnload(event.getWorld());
    }
}
