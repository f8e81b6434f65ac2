// Stand-in for the Paper API: only the kick causes, which Player.kick takes.
package org.bukkit.event.player;

public class PlayerKickEvent {

    public enum Cause {
        PLUGIN
    }
}
