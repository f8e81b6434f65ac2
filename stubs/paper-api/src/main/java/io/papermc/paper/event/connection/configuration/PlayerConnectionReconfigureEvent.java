// Stand-in for the Paper API: a player in play has re-entered configuration.
package io.papermc.paper.event.connection.configuration;

import io.papermc.paper.connection.PlayerConfigurationConnection;

import org.bukkit.event.Event;

public class PlayerConnectionReconfigureEvent extends Event {

    private final PlayerConfigurationConnection connection;

    public PlayerConnectionReconfigureEvent(PlayerConfigurationConnection connection) {
        super(false);
        this.connection = connection;
    }

    public PlayerConfigurationConnection getConnection() {
        return connection;
    }
}
