// Stand-in for the Paper API: a command that a plug-in declares in plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    // Public here, not protected, so the stand-in server can build it from plugin.yml.
    public PluginCommand(@NotNull String name, @NotNull Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public @NotNull Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(@Nullable CommandExecutor executor) {
        this.executor = executor;
    }

    public @Nullable CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(@Nullable TabCompleter completer) {
        this.completer = completer;
    }

    public @Nullable TabCompleter getTabCompleter() {
        return completer;
    }
}
