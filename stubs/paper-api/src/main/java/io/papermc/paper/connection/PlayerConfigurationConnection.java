// Stand-in for the Paper API: a connection in the configuration phase.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.audience.Audience;

public interface PlayerConfigurationConnection extends PlayerConnection {

    Audience getAudience();

    PlayerProfile getProfile();

    void completeReconfiguration();
}
