// Stand-in for a Paper server: a client's connection in one configuration phase.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.connection.PlayerConfigurationConnection;

import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

final class Configuration implements PlayerConfigurationConnection, PlayerProfile {

    private final StandInServer server;
    private final Client client;

    Configuration(StandInServer server, Client client) {
        this.server = server;
        this.client = client;
    }

    /**
     * Open while the client is connected and still in this phase.
     */
    @Override
    public boolean isConnected() {
        return client.connected && client.configuration == this;
    }

    @Override
    public void disconnect(Component reason) {
        if (isConnected()) {
            server.close(client, "disconnected: " + StandInServer.plain(reason));
        }
    }

    @Override
    public Audience getAudience() {
        return client;
    }

    @Override
    public PlayerProfile getProfile() {
        return this;
    }

    @Override
    public UUID getId() {
        return client.getUniqueId();
    }

    @Override
    public String getName() {
        return client.getName();
    }

    /**
     * The client joins on the next tick, if it is still here.
     */
    @Override
    public void completeReconfiguration() {
        server.scheduler.schedule(null, () -> server.join(client, this), 1, 0);
    }
}
