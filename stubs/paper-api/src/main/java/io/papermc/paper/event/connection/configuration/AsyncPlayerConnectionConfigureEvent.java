// Stand-in for the Paper API: a connection is being configured, on its own thread.
package io.papermc.paper.event.connection.configuration;

import io.papermc.paper.connection.PlayerConfigurationConnection;

import org.bukkit.event.Event;

public class AsyncPlayerConnectionConfigureEvent extends Event {

    private final PlayerConfigurationConnection connection;

    public AsyncPlayerConnectionConfigureEvent(PlayerConfigurationConnection connection) {
        super(true);
        this.connection = connection;
    }

    public PlayerConfigurationConnection getConnection() {
        return connection;
    }
}
