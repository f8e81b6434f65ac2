// Stand-in for a Paper server: loads plugins/*.jar by their plugin.yml, enables and disables them,
// holds their commands and permissions, and dispatches events to their @EventHandler methods.
package standin.server;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

final class Plugins implements PluginManager {

    private static final Logger LOGGER = Logger.getLogger("Server");

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final StandInServer server;
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    /**
     * All jars share one class loader, so a plug-in sees the classes of the plug-ins it hooks
     * into. A plug-in is enabled after those it softdepends on.
     */
    void loadAll(File folder) throws Exception {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        jars = jars == null ? new File[0] : jars;
        Arrays.sort(jars, Comparator.comparing(File::getName));
        URL[] urls = new URL[jars.length];
        Map<String, Map<String, Object>> metas = new LinkedHashMap<>();
        Map<String, File> files = new LinkedHashMap<>();
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toURI().toURL();
            try (JarFile jar = new JarFile(jars[i]); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                Map<String, Object> meta = new Yaml().load(in);
                metas.put(String.valueOf(meta.get("name")), meta);
                files.put(String.valueOf(meta.get("name")), jars[i]);
            }
        }
        ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
        while (!metas.isEmpty()) {
            // Only softdepend orders the plug-ins; depend and loadbefore are not read, unlike
            // Paper, and a cycle is broken by taking the first name left, which is in jar-file
            // order.
            String next = metas.keySet().stream()
                    .filter(name -> list(metas.get(name), "softdepend").stream().noneMatch(metas::containsKey))
                    .findFirst()
                    .orElse(metas.keySet().iterator().next());
            enable(metas.remove(next), files.get(next), loader);
        }
    }

    private static List<String> list(Map<String, Object> meta, String key) {
        return meta.get(key) instanceof List<?> values ? values.stream().map(String::valueOf).toList() : List.of();
    }

    @SuppressWarnings("unchecked")
    private void enable(Map<String, Object> meta, File file, ClassLoader loader) {
        String name = String.valueOf(meta.get("name"));
        List<String> authors = new ArrayList<>(list(meta, "authors"));
        if (meta.get("author") != null) {
            authors.addFirst(String.valueOf(meta.get("author")));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(
                name, String.valueOf(meta.get("version")), String.valueOf(meta.get("main")), authors);
        try {
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMainClass()).getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(file.getParentFile(), name), file);
            ((Map<String, Map<String, Object>>) meta.getOrDefault("permissions", Map.of())).forEach((node, values) -> {
                Object byName = values == null ? null : values.get("default");
                PermissionDefault value = byName == null ? null : PermissionDefault.getByName(String.valueOf(byName));
                permissions.put(node, new Permission(node, null, value));
            });
            ((Map<String, Object>) meta.getOrDefault("commands", Map.of())).keySet()
                    .forEach(command -> commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command, plugin)));
            LOGGER.info("Enabling " + name + " v" + description.getVersion());
            enabled.add(plugin);
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while enabling " + name, ex);
        }
    }

    void disableAll() {
        for (JavaPlugin plugin : enabled.reversed()) {
            LOGGER.info("Disabling " + plugin.getName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
            }
        }
    }

    void callEvent(Event event) {
        // Handlers run in registration order; EventPriority and ignoreCancelled are not honoured,
        // as they are in Paper.
        for (Handler handler : handlers) {
            if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException ex) {
                LOGGER.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return enabled.stream().anyMatch(plugin -> plugin.getName().equalsIgnoreCase(name) && plugin.isEnabled());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared by the listener's own class count, where Paper also takes
        // inherited public ones.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }
}
