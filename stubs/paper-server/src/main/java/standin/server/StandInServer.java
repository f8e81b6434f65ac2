// Stand-in for a Paper server: not a Minecraft server, only the host that the plug-ins' calls need.
// It loads plugins/*.jar, runs the main thread and is driven from its console (stdin), one line a
// step; what players are shown is printed one line each.
package standin.server;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;
import io.papermc.paper.event.connection.configuration.PlayerConnectionReconfigureEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.permissions.Permission;

/**
 * main makes the calling thread the main thread and queues each console line as a one-tick task,
 * so handle, joins and plug-in commands run there, while a connection's configure event, a click
 * and a ping each get a thread of their own. Players are tracked by lower-cased name and, for ops
 * and explicit permissions, by the offline UUID of a name.
 */
public final class StandInServer implements Server {

    private static final Logger LOGGER = Logger.getLogger("Server");

    final Scheduler scheduler = new Scheduler();
    private final Plugins plugins = new Plugins(this);
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final List<Client> online = new CopyOnWriteArrayList<>();
    private final List<StandInWorld> worlds = new CopyOnWriteArrayList<>(List.of(new StandInWorld("world")));
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> explicitPermissions = new ConcurrentHashMap<>();
    private int mobCount;

    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    };

    public static void main(String[] args) throws Exception {
        LogManager.getLogManager().reset();
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                print("[" + record.getLoggerName() + "] " + level + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        server.scheduler.schedule(null, server::start, 1, 0);
        server.scheduler.loop();
    }

    static synchronized void print(String line) {
        System.out.println(line);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component).replace("\n", "\\n");
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void start() {
        try {
            File folder = new File("plugins");
            // Nothing here may reach the network, so bStats starts switched off.
            File bStats = new File(folder, "bStats/config.yml");
            if (!bStats.exists()) {
                Files.createDirectories(bStats.toPath().getParent());
                Files.writeString(bStats.toPath(), "enabled: false\n");
            }
            plugins.loadAll(folder);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot load plugins", ex);
        }
        LOGGER.info("Done");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String command = line.stripLeading();
                    scheduler.schedule(null, () -> handle(command), 1, 0);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Console closed", ex);
            }
            scheduler.schedule(null, this::stop, 1, 0);
        }, "Console");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * One console line, on the main thread. Where a client acts on its own thread, a thread is
     * started for it.
     */
    private void handle(String line) {
        String[] words = line.split(" ");
        String rest = words.length > 1 ? line.substring(words[0].length() + 1) : "";
        Client client = words.length > 1 ? clients.get(words[1].toLowerCase()) : null;
        switch (words[0]) {
            case "" -> {
            }
            case "connect" -> connect(words[1], !line.endsWith(" --no-reconfigure"));
            case "click" -> {
                if (client != null) {
                    new Thread(client::click, "Click " + client.getName()).start();
                }
            }
            case "leave" -> {
                if (client != null) {
                    close(client, null);
                }
            }
            case "respawn" -> {
                if (client != null && client.isOnline()) {
                    plugins.callEvent(new PlayerRespawnEvent(client));
                }
            }
            case "op", "deop" -> {
                if (words[0].equals("op")) {
                    ops.add(offlineUuid(words[1]));
                } else {
                    ops.remove(offlineUuid(words[1]));
                }
            }
            case "perm" -> explicitPermissions.computeIfAbsent(offlineUuid(words[1]), id -> new ConcurrentHashMap<>())
                    .put(words[2], Boolean.parseBoolean(words[3]));
            case "ping" -> new Thread(() -> {
                PaperServerListPingEvent event = new PaperServerListPingEvent(Component.text("A Minecraft Server"));
                plugins.callEvent(event);
                print("motd: " + plain(event.motd()));
            }, "Ping").start();
            case "spawn" -> spawn(CreatureSpawnEvent.SpawnReason.valueOf(words[1]), words.length > 2 ? clients.get(words[2].toLowerCase()) : null);
            case "load" -> {
                StandInWorld world = new StandInWorld(words[1]);
                worlds.add(world);
                plugins.callEvent(new WorldLoadEvent(world));
            }
            // Any world may be unloaded, the first included; Paper refuses the main world and any
            // world holding players.
            case "unload" -> worlds.stream().filter(world -> world.getName().equals(words[1])).findFirst().ifPresent(world -> {
                plugins.callEvent(new WorldUnloadEvent(world));
                worlds.remove(world);
                print("saving " + world.describe());
            });
            case "worlds" -> worlds.forEach(world -> print(world.describe()));
            case "as" -> {
                if (client != null && client.isOnline()) {
                    dispatch(client, rest.substring(words[1].length()).strip(), false);
                } else {
                    print("[console] No player " + (words.length > 1 ? words[1] : "") + " in play");
                }
            }
            case "tab" -> {
                boolean asPlayer = words.length > 2 && words[1].equals("as");
                Client sender = asPlayer ? clients.get(words[2].toLowerCase()) : null;
                dispatch(asPlayer ? sender : console, asPlayer ? rest.substring(3 + words[2].length()).stripLeading() : rest, true);
            }
            case "stop" -> stop();
            default -> dispatch(console, line, false);
        }
    }

    private void dispatch(CommandSender sender, String line, boolean complete) {
        String[] words = line.split(" ", -1);
        PluginCommand command = plugins.commands.get(words[0].toLowerCase());
        if (command == null || sender == null) {
            print("[console] Unknown command: " + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            if (complete) {
                // With no completer set, nothing is listed; Paper's PluginCommand also asks the
                // executor if it is a TabCompleter and otherwise offers online player names.
                List<String> completions = command.getTabCompleter() == null ? null
                        : command.getTabCompleter().onTabComplete(sender, command, words[0], args);
                print("tab: " + (completions == null ? "" : String.join(", ", completions)));
            } else if (command.getExecutor() != null) {
                // The executor is called directly, so the command's permission is not tested and a
                // false return prints no usage message, both of which Paper's PluginCommand does.
                command.getExecutor().onCommand(sender, command, words[0], args);
            }
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", ex);
        }
    }

    /**
     * The configure event runs on the connection's own thread; the join follows on the main thread
     * while the connection is still open.
     */
    private void connect(String name, boolean canReconfigure) {
        Client client = new Client(this, name, canReconfigure);
        Configuration configuration = new Configuration(this, client);
        client.configuration = configuration;
        // A second connect under a name already present only replaces this entry and leaves the
        // first client connected, where Paper disconnects the older login.
        clients.put(name.toLowerCase(), client);
        knownNames.put(client.getUniqueId(), name);
        new Thread(() -> {
            // No pre-login or login event comes before this one, as it would in Paper.
            plugins.callEvent(new AsyncPlayerConnectionConfigureEvent(configuration));
            scheduler.schedule(null, () -> join(client, configuration), 1, 0);
        }, "Configuration " + name).start();
    }

    void join(Client client, Configuration configuration) {
        if (!configuration.isConnected()) {
            return;
        }
        client.configuration = null;
        client.inPlay = true;
        online.add(client);
        print("* " + client.getName() + " joined");
        plugins.callEvent(new PlayerJoinEvent(client));
    }

    /**
     * Quit while the player is still listed online, then a new configuration connection.
     */
    void reconfigure(Client client) {
        if (!client.isOnline()) {
            return;
        }
        plugins.callEvent(new PlayerQuitEvent(client));
        online.remove(client);
        client.inPlay = false;
        Configuration configuration = new Configuration(this, client);
        client.configuration = configuration;
        print("* " + client.getName() + " is configuring again");
        plugins.callEvent(new PlayerConnectionReconfigureEvent(configuration));
    }

    /**
     * Closes a client's connection: in play the quit event comes first. A null reason means the
     * client itself left.
     */
    void close(Client client, String reason) {
        synchronized (client) {
            if (!client.connected) {
                return;
            }
            if (reason != null) {
                print("[" + client.getName() + "] " + reason);
            }
            if (client.inPlay) {
                plugins.callEvent(new PlayerQuitEvent(client));
                online.remove(client);
                print("* " + client.getName() + " left");
            }
            client.connected = false;
        }
        clients.remove(client.getName().toLowerCase(), client);
        plugins.callEvent(new PlayerConnectionCloseEvent(client.getUniqueId(), client.getName(), InetAddress.getLoopbackAddress(), !isPrimaryThread()));
    }

    private void spawn(CreatureSpawnEvent.SpawnReason reason, Client target) {
        StandInWorld.StandInMob mob = new StandInWorld.StandInMob("mob" + (++mobCount), target);
        CreatureSpawnEvent event = new CreatureSpawnEvent(mob, reason);
        plugins.callEvent(event);
        if (!event.isCancelled()) {
            worlds.getFirst().add(mob);
        }
    }

    private void stop() {
        plugins.disableAll();
        worlds.forEach(world -> print("saving " + world.describe()));
        System.exit(0);
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    /**
     * An explicit permission wins; else the registered permission's default against op status;
     * else op status.
     */
    boolean hasPermission(UUID id, String node) {
        Boolean explicit = explicitPermission(id, node);
        if (explicit != null) {
            return explicit;
        }
        Permission permission = plugins.getPermission(node);
        return permission != null ? permission.getDefault().getValue(isOp(id)) : isOp(id);
    }

    /**
     * What a permissions plug-in would hold; the LuckPerms stand-in reads it through here.
     */
    public Boolean explicitPermission(UUID id, String node) {
        return explicitPermissions.getOrDefault(id, Map.of()).get(node);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.21.10-standin";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, where Paper returns a live unmodifiable view.
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        // A new object on every call and never the Player itself, where Paper returns the online
        // player or a cached offline one.
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isOnline() {
                return getPlayer(id) != null;
            }

            @Override
            public boolean isOp() {
                return ops.contains(id);
            }
        };
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    @Override
    public Plugins getPluginManager() {
        return plugins;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        // Looks up the lower-cased label only; aliases and the form prefixed with the plug-in's
        // name, which Paper resolves, are never found.
        return plugins.commands.get(name.toLowerCase());
    }
}
