// Stand-in for the Paper API: a connection in play.
package io.papermc.paper.connection;

public interface PlayerGameConnection extends PlayerConnection {

    void reenterConfiguration();
}
