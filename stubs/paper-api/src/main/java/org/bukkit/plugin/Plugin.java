// Stand-in for the Paper API: a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public interface Plugin {

    @NotNull File getDataFolder();

    @NotNull PluginDescriptionFile getDescription();

    @NotNull Logger getLogger();

    @NotNull String getName();

    boolean isEnabled();
}
