// Stand-in for the Paper API: a command by name.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public abstract class Command {

    private final String name;

    protected Command(@NotNull String name) {
        this.name = name;
    }

    public @NotNull String getName() {
        return name;
    }
}
