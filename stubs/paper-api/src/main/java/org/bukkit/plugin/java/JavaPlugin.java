// Stand-in for the Paper API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps what init hands over and runs onEnable or onDisable only when setEnabled changes the
 * state; the real constructor demands the plug-in class loader, but any loader may build this one.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * The loader's hand-over, which the real API keeps package-private; public here so the
     * stand-in server, in its own package, can call it.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = Logger.getLogger(description.getName());
    }

    // Protected in the real API; public here for the same reason as init.
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public @NotNull Server getServer() {
        return server;
    }

    @Override
    public final @NotNull File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final @NotNull PluginDescriptionFile getDescription() {
        return description;
    }

    public final @NotNull PluginMeta getPluginMeta() {
        return description;
    }

    @Override
    public final @NotNull String getName() {
        return description.getName();
    }

    @Override
    public @NotNull Logger getLogger() {
        return logger;
    }

    public @Nullable PluginCommand getCommand(@NotNull String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public @NotNull FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Reads only the data folder's file; the real method also sets the jar's config.yml as
        // defaults, so here missing keys have none.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /**
     * Copies the jar's config.yml into the data folder unless one is there already.
     */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) {
            return;
        }
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("config.yml");
            if (entry == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + file);
            }
            Files.createDirectories(dataFolder.toPath());
            try (InputStream in = jar.getInputStream(entry)) {
                Files.copy(in, target.toPath());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
