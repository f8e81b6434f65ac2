// Stand-in for the Paper API: plugin.yml, read.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps only name, version, main class and an unmodifiable copy of the authors, all given to the
 * constructor.
 */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;

    public PluginDescriptionFile(String name, String version, String main, List<String> authors) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.authors = List.copyOf(authors);
    }

    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }

    @Override
    public @NotNull List<String> getAuthors() {
        return authors;
    }

    public @NotNull String getMainClass() {
        return main;
    }
}
