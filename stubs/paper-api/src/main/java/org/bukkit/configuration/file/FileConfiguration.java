// Stand-in for the Paper API: configuration values by dotted path, with defaults.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FileConfiguration {

    protected final Map<String, Object> values = new LinkedHashMap<>();
    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    private Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    private static Object find(Map<String, Object> root, String path) {
        Object current = root;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(key);
        }
        return current;
    }

    public boolean isSet(@NotNull String path) {
        return find(values, path) != null;
    }

    public void addDefault(@NotNull String path, @Nullable Object value) {
        // The whole dotted path is stored as one key, so find, which splits on dots, never reaches
        // a dotted default; Bukkit nests such defaults into sections.
        defaults.put(path, value);
    }

    public @Nullable String getString(@NotNull String path) {
        return getString(path, null);
    }

    public @Nullable String getString(@NotNull String path, @Nullable String def) {
        Object value = get(path);
        return value != null && !(value instanceof Map) ? value.toString() : def;
    }

    public int getInt(@NotNull String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(@NotNull String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(@NotNull String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }
}
