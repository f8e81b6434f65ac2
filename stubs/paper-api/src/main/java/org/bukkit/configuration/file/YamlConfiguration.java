// Stand-in for the Paper API: a configuration read from and saved to a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /**
     * A missing file gives an empty configuration; an unreadable one is logged and gives one too.
     */
    public static @NotNull YamlConfiguration loadConfiguration(@NotNull File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                    map.forEach((key, value) -> config.values.put(String.valueOf(key), value));
                }
            } catch (Exception ex) {
                Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, ex);
            }
        }
        return config;
    }

    public @NotNull YamlConfigurationOptions options() {
        return options;
    }

    public void save(@NotNull File file) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>(values);
        if (options.copyDefaults) {
            // Defaults are merged only at the top level, keyed by their full path, so a default
            // "a.b" is written as one literal key rather than nested as Bukkit does.
            defaults.forEach(out::putIfAbsent);
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n";
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), header + new Yaml(dumper).dump(out));
    }
}
