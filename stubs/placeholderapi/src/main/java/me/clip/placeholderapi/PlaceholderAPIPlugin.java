// Stand-in for PlaceholderAPI: the plug-in, with the command /papi parse <player> <text>.
package me.clip.placeholderapi;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Only parse is handled; PlaceholderAPI's own /papi command has further subcommands, such
        // as list and reload.
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage(Component.text("Usage: /papi parse <player> <text>"));
            return true;
        }
        // Only players in play are looked up; anyone else is parsed as no player.
        OfflinePlayer player = Bukkit.getOnlinePlayers().stream()
                .filter(online -> online.getName().equalsIgnoreCase(args[1]))
                .findFirst()
                .orElse(null);
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        sender.sendMessage(Component.text(PlaceholderAPI.setPlaceholders(player, text)));
        return true;
    }
}
