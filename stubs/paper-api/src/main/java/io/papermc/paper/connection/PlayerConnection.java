// Stand-in for the Paper API: a client's connection, in any phase.
package io.papermc.paper.connection;

import net.kyori.adventure.text.Component;

public interface PlayerConnection {

    void disconnect(Component component);

    boolean isConnected();
}
