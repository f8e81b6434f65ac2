// Stand-in for the Paper API: a client pings the server list; the MOTD may be changed.
package com.destroystokyo.paper.event.server;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public class PaperServerListPingEvent extends Event {

    private Component motd;

    public PaperServerListPingEvent(@NotNull Component motd) {
        super(true);
        this.motd = motd;
    }

    public @NotNull Component motd() {
        return motd;
    }

    public void motd(@NotNull Component motd) {
        this.motd = motd;
    }
}
