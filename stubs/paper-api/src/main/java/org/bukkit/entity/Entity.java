// Stand-in for the Paper API: anything in a world.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
}
