// Stand-in for the Paper API: whoever runs a command.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;
import org.jetbrains.annotations.NotNull;

public interface CommandSender extends Audience, Permissible {

    @NotNull String getName();
}
