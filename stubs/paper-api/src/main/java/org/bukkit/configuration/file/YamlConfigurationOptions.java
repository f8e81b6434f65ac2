// Stand-in for the Paper API: how a YAML configuration is saved.
package org.bukkit.configuration.file;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YamlConfigurationOptions {

    boolean copyDefaults;
    String header;

    public @NotNull YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public @NotNull YamlConfigurationOptions header(@Nullable String value) {
        header = value;
        return this;
    }
}
