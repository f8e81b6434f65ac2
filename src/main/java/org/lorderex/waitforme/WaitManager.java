/*
 * Gates a Paper server behind a minimum player count. While LOCKED, non-bypassed players are held
 * in the configuration phase behind a waiting dialog, or shown an in-game dialog when that cannot
 * be done, and once enough participants are counted the server unlocks and releases them. Join,
 * quit, configure, reconfigure, respawn and connection-close events all drive one state machine of
 * LOCKED, GRACE_PERIOD and UNLOCKED, steered by the relock mode and admin overrides. Players
 * blocked on an async configuration thread wait on CompletableFutures that the main thread
 * completes on release or disconnect. Counts and name lists are built on the main thread and
 * copied into volatile snapshots for the async server-list ping, and initialize must run once
 * after construction to set the starting state.
 */
package org.lorderex.waitforme;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.dialog.Dialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.scheduler.BukkitTask;

public final class WaitManager {
    public static final String PERMISSION_BYPASS = "waitforme.bypass";
    public static final String PERMISSION_ADMIN = "waitforme.admin";

    /**
     * Fade-in 350 ms, stay 3 s and fade-out 750 ms for the unlock title sent by
     * sendUnlockAnnouncement.
     */
    private static final Title.Times UNLOCK_TITLE_TIMES = Title.Times.times(
        Duration.ofMillis(350),
        Duration.ofSeconds(3),
        Duration.ofMillis(750)
    );

    /**
     * GRACE_PERIOD counts as not locked for isPlayerLocked and for spawn cancelling, so play
     * continues while the countdown runs.
     */
    public enum ServerState {
        LOCKED,
        UNLOCKED,
        GRACE_PERIOD
    }

    /**
     * Chooses when an UNLOCKED server relocks after a quit. BELOW_MIN relocks when counted players
     * drop under minPlayers, through a grace period if one is configured. EMPTY relocks only when
     * no counted players or no connections remain. NEVER does not relock.
     */
    public enum RelockMode {
        BELOW_MIN,
        EMPTY,
        NEVER
    }

    /**
     * AUTO lets player counts drive the state; the two FORCE modes pin it until setAutoMode is
     * called.
     */
    public enum OverrideMode {
        AUTO,
        FORCE_LOCKED,
        FORCE_UNLOCKED
    }

    /**
     * INITIAL_CONFIGURE entries have an async thread blocked on their releaseFuture; RECONFIGURE
     * entries came back from play and are released by completing the reconfiguration instead.
     */
    private enum WaitMode {
        INITIAL_CONFIGURE,
        RECONFIGURE
    }

    /**
     * Result of a player's wait on the configuration phase.
     * {@code disconnected=true} means the player left (or was kicked) while waiting and should be
     * terminated without ever reaching the play state.
     */
    private record WaitOutcome(boolean disconnected, Component disconnectReason) {
        /**
         * Shared outcome for a normal release, where the configuration phase simply finishes.
         */
        private static final WaitOutcome RELEASED = new WaitOutcome(false, null);
    }

    /**
     * One queued player on a configuration connection, with the name used in player lists.
     * releaseFuture is null for RECONFIGURE entries, so every release path checks it before
     * completing.
     */
    private record WaitingConnection(
        UUID playerId,
        String playerName,
        PlayerConfigurationConnection connection,
        WaitMode mode,
        CompletableFuture<WaitOutcome> releaseFuture
    ) {
    }

    private final WaitForMe plugin;
    private final DialogService dialogService;
    private final WorldFreezeService worldFreezeService;
    private final DiscordWebhookService webhookService;
    private final PermissionService permissionService;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * At least 1 after loading; volatile because the ping handler reads it off the main thread.
     */
    private volatile int minPlayers;
    /**
     * Never negative; 0 makes a below-minimum quit lock at once instead of starting a countdown.
     */
    private int gracePeriodSeconds;
    /**
     * When false, bypassed players are still tracked but left out of the active count, so they
     * never help reach minPlayers.
     */
    private boolean countBypassedPlayers;
    private volatile RelockMode relockMode = RelockMode.BELOW_MIN;
    private boolean worldFreezeEnabled = true;

    // MOTD (ping) config
    private volatile boolean motdEnabled;
    /**
     * Raw MiniMessage template for the locked MOTD; an empty value leaves the ping unchanged even
     * when motdEnabled is set.
     */
    private volatile String lockedMotdTemplate = "";
    /**
     * Text used for {players} when nobody is waiting, taken from the dialog empty-players message.
     */
    private volatile String emptyPlayersFallback = "None";

    // Unlock sound config
    private boolean unlockSoundEnabled;
    /**
     * Null when the configured sound is blank or not a valid key, which turns the unlock sound
     * off.
     */
    private Key unlockSoundKey;
    private float unlockSoundVolume = 1.0f;
    private float unlockSoundPitch = 1.0f;

    // Discord webhook config
    private boolean discordWebhookEnabled;
    private String discordWebhookUrl = "";
    private String discordPlayerWaitingTemplate = "";
    private String discordServerUnlockedTemplate = "";

    /**
     * Written on the main thread but volatile so the ping thread and the async configure threads
     * read a current value.
     */
    private volatile ServerState state = ServerState.LOCKED;
    private volatile OverrideMode overrideMode = OverrideMode.AUTO;

    // Grace period state (only mutated on the main thread)
    private BukkitTask graceTask;
    private BossBar graceBossBar;
    /**
     * graceTotalSeconds is the countdown length used as the boss bar denominator; both counters
     * are reset to 0 whenever the grace period is cancelled.
     */
    private int graceTotalSeconds;
    private int graceRemainingSeconds;

    // Snapshots for the async ping event. These are the only thing the ping handler reads, so the
    // full lobby player list is never enumerated on the async server thread. Refreshed on the main
    // thread whenever population or state changes.
    private volatile int cachedActiveCount = 0;
    private volatile String cachedWaitingPlayersText = "None";

    /**
     * Players held on a configuration connection, in insertion order, which also sets the order of
     * names in the waiting list.
     */
    private final Map<UUID, WaitingConnection> waitingConnections = new LinkedHashMap<>();
    /**
     * Futures that async configure threads are blocked on, keyed by player; concurrent because
     * handleAsyncConfigure, handleConfigDisconnect and handleConnectionClose touch it off the main
     * thread.
     */
    private final Map<UUID, CompletableFuture<WaitOutcome>> activeHoldFutures = new ConcurrentHashMap<>();
    /**
     * Players sent from play back into configuration by transitionPlayerToConfiguration, mapped to
     * their name, until handlePlayerReconfigure queues or releases them or they join or
     * disconnect.
     */
    private final Map<UUID, String> reenteringPlayers = new LinkedHashMap<>();

    /**
     * Last known bypass state for each tracked player. Only touched on the main thread, so a plain
     * HashMap is safe.
     */
    private final Map<UUID, Boolean> knownBypassCache = new HashMap<>();

    /**
     * Player count recorded at unlock for players not yet in the play state; consumed by
     * handlePlayerJoin or by the delayed fallback task, so each player gets the unlock
     * announcement once.
     */
    private final Map<UUID, Integer> pendingUnlockAnnouncements = new HashMap<>();

    public WaitManager(
        WaitForMe plugin,
        DialogService dialogService,
        WorldFreezeService worldFreezeService,
        DiscordWebhookService webhookService,
        PermissionService permissionService
    ) {
        this.plugin = plugin;
        this.dialogService = dialogService;
        this.worldFreezeService = worldFreezeService;
        this.webhookService = webhookService;
        this.permissionService = permissionService;

        // Only the config is read here; the lock state is set later by initialize.
        loadConfigValues();
    }

    public void initialize() {
        // Seeds the bypass cache for players already online, so later counts of queued players
        // have a value to fall back on.
        for (Player player : Bukkit.getOnlinePlayers()) {
            knownBypassCache.put(player.getUniqueId(), isBypassed(player));
        }
        // With enough counted players the server starts unlocked. Otherwise it starts locked, and
        // any non-bypassed online players are moved into the waiting flow through lockServer. For
        // example, with minPlayers 2 and one normal player online, the server locks and that
        // player is sent to configuration.
        int current = getActivePlayerCount(null);
        if (current >= minPlayers) {
            this.state = ServerState.UNLOCKED;
            syncWorldFreeze();
        } else {
            this.state = ServerState.LOCKED;
            syncWorldFreeze();
            if (!getLockedOnlinePlayers(null).isEmpty()) {
                lockServer(null, current, false);
            }
        }
        updatePingSnapshot(null);
    }

    public void reload() {
        // Rereads config.yml and refreshes every online player's bypass state before reevaluating,
        // since the new config can change minPlayers, the relock mode or who counts.
        plugin.reloadConfig();
        loadConfigValues();
        for (Player player : Bukkit.getOnlinePlayers()) {
            knownBypassCache.put(player.getUniqueId(), isBypassed(player));
        }
        reevaluateState();
        // reevaluateState can set the state directly without touching the worlds, so the freeze is
        // synced afterwards.
        syncWorldFreeze();
        updatePingSnapshot(null);
    }

    public void shutdown() {
        // The countdown is cancelled and the worlds unfrozen before any player is released.
        cancelGracePeriodInternal();
        worldFreezeService.restoreAllWorlds();

        // Iterates a copy of the queue. Initial-configure entries are released through their
        // future, and reconfigure entries by finishing the reconfiguration if the connection is
        // still open.
        for (WaitingConnection waiting : List.copyOf(waitingConnections.values())) {
            dialogService.closeWaitingDialog(waiting.connection());
            if (waiting.releaseFuture() != null) {
                waiting.releaseFuture().complete(WaitOutcome.RELEASED);
            } else if (DialogService.isConnectionActive(waiting.connection())) {
                try {
                    // Failures are swallowed so one connection that cannot be completed does not
                    // stop the rest from being released.
                    waiting.connection().completeReconfiguration();
                } catch (Exception ignored) {
                }
            }
        }

        // Also releases hold futures not tied to a queued entry, so every blocked configure thread
        // can return.
        for (CompletableFuture<WaitOutcome> future : activeHoldFutures.values()) {
            future.complete(WaitOutcome.RELEASED);
        }

        activeHoldFutures.clear();
        waitingConnections.clear();
        reenteringPlayers.clear();
        pendingUnlockAnnouncements.clear();
        dialogService.closeAllPlayerDialogs();
    }

    private void loadConfigValues() {
        FileConfiguration config = plugin.getConfig();
        // Out-of-range numbers are clamped: min-players below 1 becomes 1, a negative grace period
        // or volume becomes 0, and pitch is held to 0.5–2.0, so a pitch of 3.5 becomes 2.0.
        this.minPlayers = Math.max(1, config.getInt("min-players", 2));
        this.gracePeriodSeconds = Math.max(0, config.getInt("grace-period-seconds", 60));
        this.countBypassedPlayers = config.getBoolean("count-bypassed-players", true);
        this.relockMode = parseRelockMode(config.getString("relock-mode", RelockMode.BELOW_MIN.name()));
        this.worldFreezeEnabled = config.getBoolean("world-freeze", true);
        this.motdEnabled = config.getBoolean("motd.enabled", false);
        this.lockedMotdTemplate = config.getString("motd.locked-motd", "");
        this.emptyPlayersFallback = config.getString("messages.dialog.empty-players", "None");
        this.unlockSoundEnabled = config.getBoolean("unlock-sound.enabled", true);
        this.unlockSoundVolume = (float) Math.max(0.0d, config.getDouble("unlock-sound.volume", 1.0d));
        this.unlockSoundPitch = (float) Math.clamp(config.getDouble("unlock-sound.pitch", 1.0d), 0.5d, 2.0d);
        this.unlockSoundKey = parseSoundKey(config.getString("unlock-sound.sound", "entity.player.levelup"));
        this.discordWebhookEnabled = config.getBoolean("discord-webhook.enabled", false);
        this.discordWebhookUrl = config.getString("discord-webhook.url", "");
        this.discordPlayerWaitingTemplate = config.getString("discord-webhook.player-waiting", "{player} is waiting to play! ({current}/{required})");
        this.discordServerUnlockedTemplate = config.getString("discord-webhook.server-unlocked", "Server unlocked! ({current}/{required})");
    }

    private RelockMode parseRelockMode(String rawMode) {
        if (rawMode == null || rawMode.isBlank()) {
            return RelockMode.BELOW_MIN;
        }

        // Trimmed and upper-cased with the root locale, so " empty " resolves to EMPTY. Blank
        // values fall back to BELOW_MIN quietly, unknown ones with a warning.
        String normalized = rawMode.trim().toUpperCase(Locale.ROOT);
        try {
            return RelockMode.valueOf(normalized);
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning(
                "Invalid relock-mode '" + rawMode + "' in config.yml; falling back to BELOW_MIN "
                    + "(valid values: BELOW_MIN, EMPTY, NEVER)."
            );
            return RelockMode.BELOW_MIN;
        }
    }

    private Key parseSoundKey(String rawSound) {
        if (rawSound == null || rawSound.isBlank()) {
            return null;
        }
        try {
            // Trimmed and lower-cased before parsing; a value without a namespace, such as the
            // default entity.player.levelup, is read by Adventure under the minecraft namespace.
            return Key.key(rawSound.trim().toLowerCase(Locale.ROOT));
        } catch (InvalidKeyException ex) {
            plugin.getLogger().warning("Invalid unlock-sound key '" + rawSound + "'; unlock sound will be skipped.");
            return null;
        }
    }

    public ServerState getState() {
        return state;
    }

    public RelockMode getRelockMode() {
        return relockMode;
    }

    public OverrideMode getOverrideMode() {
        return overrideMode;
    }

    public int getMinPlayers() {
        return minPlayers;
    }

    public int getGracePeriodSeconds() {
        return gracePeriodSeconds;
    }

    /**
     * Reads 0 whenever no grace period is running, because cancelGracePeriodInternal resets it.
     */
    public int getGraceRemainingSeconds() {
        return graceRemainingSeconds;
    }

    public boolean isBypassed(Player player) {
        return permissionService.hasBypass(player);
    }

    public boolean isPlayerLocked(Player player) {
        // Only LOCKED restricts players, and bypass is checked live for each call.
        return state == ServerState.LOCKED && !isBypassed(player);
    }

    public boolean shouldCancelCreatureSpawn(CreatureSpawnEvent.SpawnReason reason) {
        // Spawns are cancelled only while LOCKED with world freeze on; WorldFreezeService decides
        // which spawn reasons qualify.
        return worldFreezeEnabled && state == ServerState.LOCKED && worldFreezeService.shouldCancelSpawn(reason);
    }

    public void handleWorldLoad(World world) {
        worldFreezeService.handleWorldLoad(world);
    }

    public void handleWorldUnload(World world) {
        worldFreezeService.handleWorldUnload(world);
    }

    // ------------------------------------------------------------------
    // Admin overrides
    // ------------------------------------------------------------------

    public boolean forceUnlock() {
        // Returns false only when the override was already FORCE_UNLOCKED and the server already
        // unlocked. An unlocked server in AUTO still returns true because the mode changed.
        boolean alreadyForced = overrideMode == OverrideMode.FORCE_UNLOCKED
            && state == ServerState.UNLOCKED;
        overrideMode = OverrideMode.FORCE_UNLOCKED;
        // Already unlocked, so nobody is queued and only the ping snapshot is refreshed.
        if (state == ServerState.UNLOCKED) {
            updatePingSnapshot(null);
            return !alreadyForced;
        }
        int current = getActivePlayerCount(null);
        if (state == ServerState.GRACE_PERIOD) {
            // Leaving a countdown this way still sends the full unlock announcement and webhook,
            // because fromForceUnlock is true.
            cancelGracePeriodAndUnlock(current, true);
        } else {
            unlockServer(current);
        }
        return true;
    }

    public boolean forceLock() {
        // Mirrors forceUnlock: false only when the server was already force-locked and locked.
        boolean alreadyForced = overrideMode == OverrideMode.FORCE_LOCKED
            && state == ServerState.LOCKED;
        overrideMode = OverrideMode.FORCE_LOCKED;
        if (state == ServerState.LOCKED) {
            // When already locked, the freeze, dialogs and ping snapshot are refreshed without
            // sending anyone back to configuration.
            syncWorldFreeze();
            refreshWaitingDialogs(getActivePlayerCount(null));
            updatePingSnapshot(null);
            return !alreadyForced;
        }
        lockServer(null, getActivePlayerCount(null), false);
        return true;
    }

    public boolean setAutoMode() {
        // Returns whether an override was in effect. reevaluateState then brings the state in line
        // with the live counts, for example unlocking a force-locked server that already has
        // minPlayers counted.
        boolean wasOverridden = overrideMode != OverrideMode.AUTO;
        overrideMode = OverrideMode.AUTO;
        reevaluateState();
        syncWorldFreeze();
        updatePingSnapshot(null);
        return wasOverridden;
    }

    // ------------------------------------------------------------------
    // Ping / MOTD
    // ------------------------------------------------------------------

    /**
     * Runs on the asynchronous server-list ping thread, so it must only read volatile snapshots and
     * perform cheap String work. No locks, no iteration over live player/connection collections.
     */
    public void handleServerListPing(PaperServerListPingEvent event) {
        // The custom MOTD is applied only while LOCKED; in any other state the event is left
        // unchanged.
        if (!motdEnabled || state != ServerState.LOCKED) {
            return;
        }
        String template = lockedMotdTemplate;
        if (template == null || template.isEmpty()) {
            return;
        }
        // Counts are put into the raw template before MiniMessage parsing. {players} is replaced
        // afterwards as plain text, so player names are never read as tags.
        String substituted = template
            .replace("{current}", String.valueOf(cachedActiveCount))
            .replace("{required}", String.valueOf(minPlayers));
        Component motd = miniMessage.deserialize(substituted)
            .replaceText(TextReplacementConfig.builder()
                .matchLiteral("{players}")
                .replacement(cachedWaitingPlayersText)
                .build());
        event.motd(motd);
    }

    public String getWaitingPlayersText() {
        return getWaitingPlayersText(null);
    }

    /**
     * Builds the comma-separated list of waiting names. Open queued connections come first, then
     * players re-entering configuration, then, only while LOCKED, non-bypassed online players.
     * Keys are UUIDs, so a player found in several sources is listed once, under the first name
     * found.
     */
    private String getWaitingPlayersText(UUID excludedPlayerId) {
        Map<UUID, String> names = new LinkedHashMap<>();
        for (WaitingConnection waiting : waitingConnections.values()) {
            UUID uuid = waiting.playerId();
            if (uuid.equals(excludedPlayerId) || !DialogService.isConnectionActive(waiting.connection())) {
                continue;
            }
            names.put(uuid, waiting.playerName());
        }
        for (Map.Entry<UUID, String> entry : reenteringPlayers.entrySet()) {
            if (entry.getKey().equals(excludedPlayerId)) {
                continue;
            }
            names.putIfAbsent(entry.getKey(), entry.getValue());
        }
        if (state == ServerState.LOCKED) {
            for (Player player : getLockedOnlinePlayers(excludedPlayerId)) {
                names.putIfAbsent(player.getUniqueId(), player.getName());
            }
        }
        // With nobody waiting this returns the configured empty-players text, which defaults to
        // None.
        if (names.isEmpty()) {
            return emptyPlayersFallback;
        }
        return String.join(", ", names.values());
    }

    /**
     * Recompute and store the snapshots the async ping handler reads. Must be called on the main
     * thread after any event that changes lobby population or {@link #state}.
     */
    private void updatePingSnapshot(UUID excludedPlayerId) {
        // Both values use the same exclusion, so during a quit the leaving player is absent from
        // the count and the name list alike.
        cachedActiveCount = getActivePlayerCount(excludedPlayerId);
        cachedWaitingPlayersText = getWaitingPlayersText(excludedPlayerId);
    }

    // ------------------------------------------------------------------
    // Player counting
    // ------------------------------------------------------------------

    private void syncWorldFreeze() {
        // The freeze follows the state: any state other than LOCKED, or world-freeze turned off,
        // restores the worlds.
        if (worldFreezeEnabled && state == ServerState.LOCKED) {
            worldFreezeService.freezeAllWorlds();
        } else {
            worldFreezeService.restoreAllWorlds();
        }
    }

    public int getActivePlayerCount(UUID excludedPlayerId) {
        return countActivePlayers(excludedPlayerId, null, false);
    }

    /**
     * Count lobby participants: online players plus players tracked on a configuration connection.
     * Online players are checked live and cached; tracked players use the cached bypass state.
     */
    private int countActivePlayers(UUID excludedPlayerId, UUID additionalPlayerId, boolean additionalBypassed) {
        // Keyed by UUID, so a player both online and queued is counted once. Online players are
        // put first, and later sources use putIfAbsent, so the live bypass value wins.
        Map<UUID, Boolean> participants = new HashMap<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            if (uuid.equals(excludedPlayerId)) {
                continue;
            }
            boolean bypassed = isBypassed(player);
            // Live checks refresh the cache that queued players, who have no Player object, are
            // counted from.
            knownBypassCache.put(uuid, bypassed);
            participants.put(uuid, bypassed);
        }

        for (WaitingConnection waiting : waitingConnections.values()) {
            UUID uuid = waiting.playerId();
            if (uuid.equals(excludedPlayerId) || !DialogService.isConnectionActive(waiting.connection())) {
                continue;
            }
            // Queued players without a cached bypass state count as not bypassed.
            participants.putIfAbsent(uuid, knownBypassCache.getOrDefault(uuid, false));
        }
        for (UUID uuid : reenteringPlayers.keySet()) {
            if (uuid.equals(excludedPlayerId)) {
                continue;
            }
            participants.putIfAbsent(uuid, knownBypassCache.getOrDefault(uuid, false));
        }

        // Lets a connecting player be counted before it is added to any map. Its freshly resolved
        // bypass state overrides any cached value.
        if (additionalPlayerId != null && !additionalPlayerId.equals(excludedPlayerId)) {
            participants.put(additionalPlayerId, additionalBypassed);
        }

        int count = 0;
        // Example: with minPlayers 2, countBypassedPlayers false, and one normal plus one bypassed
        // player online, the count is 1 and the server stays locked.
        for (boolean bypassed : participants.values()) {
            if (!countBypassedPlayers && bypassed) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Counts every connected or queued player regardless of bypass; the relock logic uses it to
     * tell an empty server from one holding only uncounted players. With one bypassed player left
     * and bypassed players not counted, this is 1 while the active count is 0.
     */
    private int getTotalConnectedCount(UUID excludedPlayerId) {
        Set<UUID> connected = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getUniqueId().equals(excludedPlayerId)) {
                connected.add(player.getUniqueId());
            }
        }
        for (WaitingConnection waiting : waitingConnections.values()) {
            if (!waiting.playerId().equals(excludedPlayerId) && DialogService.isConnectionActive(waiting.connection())) {
                connected.add(waiting.playerId());
            }
        }
        for (UUID uuid : reenteringPlayers.keySet()) {
            if (!uuid.equals(excludedPlayerId)) {
                connected.add(uuid);
            }
        }
        return connected.size();
    }

    /**
     * Returns the online players without bypass, leaving out the excluded player.
     */
    private List<Player> getLockedOnlinePlayers(UUID excludedPlayerId) {
        List<Player> locked = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Bypass is checked live for each player, so the result follows permission changes at
            // once.
            if ((excludedPlayerId != null && player.getUniqueId().equals(excludedPlayerId)) || isBypassed(player)) {
                continue;
            }
            locked.add(player);
        }
        return locked;
    }

    private static String resolveConnectionName(PlayerConfigurationConnection connection, UUID uuid) {
        // Prefers the profile name on the connection, then the server's offline-player record, and
        // finally the literal Player, so the waiting list never gets a blank entry.
        String name = connection.getProfile().getName();
        if (name != null && !name.isBlank()) {
            return name;
        }
        String offlineName = Bukkit.getOfflinePlayer(uuid).getName();
        return (offlineName == null || offlineName.isBlank()) ? "Player" : offlineName;
    }

    // ------------------------------------------------------------------
    // Configuration phase handling
    // ------------------------------------------------------------------

    public void handleAsyncConfigure(PlayerConfigurationConnection connection) {
        // Runs on the connection's async configuration thread and may block it for as long as the
        // player is held. Every early return places no hold.
        if (!plugin.isEnabled()) {
            return;
        }

        UUID uuid = connection.getProfile().getId();
        if (uuid == null) {
            return;
        }

        // Resolve bypass off the main thread; only needed while locked.
        boolean bypassed = state == ServerState.LOCKED && permissionService.hasBypassAsync(uuid);

        // Methods that mutate dialogs / connections must run on the server thread.
        CompletableFuture<WaitOutcome> holdFuture;
        // The decision and all map changes run on the main thread through callSyncMethod, and
        // get() blocks this thread until that task has run. A null result means no hold is needed.
        try {
            holdFuture = plugin.getServer()
                .getScheduler()
                .callSyncMethod(plugin, () -> evaluateConfigureJoinOnMainThread(uuid, connection, bypassed))
                .get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return;
        } catch (ExecutionException ex) {
            plugin.getLogger().warning("Failed to evaluate connecting player " + uuid + ": " + ex.getMessage());
            return;
        }

        if (holdFuture == null) {
            return;
        }

        // Poll rather than join() forever: if the player disconnects or the plugin disables, we stop
        // blocking and return control to the server.
        WaitOutcome outcome = null;
        try {
            // Each pass waits at most 250 ms, so a closed connection or a disabled plugin is
            // noticed within about that long.
            while (!holdFuture.isDone() && plugin.isEnabled() && DialogService.isConnectionActive(connection)) {
                try {
                    outcome = holdFuture.get(250, TimeUnit.MILLISECONDS);
                    break;
                } catch (TimeoutException ignored) {
                    // Keep polling until release, disconnect, or shutdown.
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (ExecutionException ignored) {
                    break;
                }
            }

            // Picks up a future that completed between the loop check and the last timed get.
            if (outcome == null && holdFuture.isDone()) {
                outcome = holdFuture.getNow(WaitOutcome.RELEASED);
            }

            // A disconnect outcome on a still-open connection is carried out here; a missing
            // reason becomes an empty component.
            if (outcome != null && outcome.disconnected() && DialogService.isConnectionActive(connection)) {
                Component reason = outcome.disconnectReason() != null
                    ? outcome.disconnectReason()
                    : Component.empty();
                connection.disconnect(reason);
            }
        } finally {
            // The two-argument remove only drops this thread's own future, so a newer hold for the
            // same player stays registered.
            activeHoldFutures.remove(uuid, holdFuture);
            // If the wait ended without a release, remove the player from the queue on the main
            // thread. handleWaitingDisconnect is a no-op when not tracked.
            if (plugin.isEnabled() && !holdFuture.isDone()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> handleWaitingDisconnect(uuid));
            }
        }
    }

    private CompletableFuture<WaitOutcome> evaluateConfigureJoinOnMainThread(
        UUID uuid,
        PlayerConfigurationConnection connection,
        boolean bypassed
    ) {
        // A fresh configuration connection means this is not a re-entry from the play state.
        reenteringPlayers.remove(uuid);
        knownBypassCache.put(uuid, bypassed);

        // Any state other than LOCKED, including a grace period, places no hold.
        if (state != ServerState.LOCKED) {
            return null;
        }

        // The connecting player is counted before being queued. With minPlayers 3 and two counted
        // players already present this gives 3, which unlocks at once in AUTO mode.
        int current = countActivePlayers(null, uuid, bypassed);
        if (overrideMode == OverrideMode.AUTO && current >= minPlayers) {
            // The count is stored before unlocking because unlockServer only announces to players
            // already online; this player gets its announcement in handlePlayerJoin.
            pendingUnlockAnnouncements.put(uuid, current);
            unlockServer(current);
            return null;
        }

        // Bypassed players pass straight through. When they count, the others' dialogs and the
        // cached ping count are updated at once with the new number.
        if (bypassed) {
            if (countBypassedPlayers) {
                refreshWaitingDialogs(current);
                cachedActiveCount = current;
            }
            return null;
        }

        // A leftover entry for the same player is replaced, and its future is released so any
        // thread still blocked on it returns.
        WaitingConnection previous = waitingConnections.remove(uuid);
        if (previous != null && previous.releaseFuture() != null) {
            previous.releaseFuture().complete(WaitOutcome.RELEASED);
        }

        String playerName = resolveConnectionName(connection, uuid);
        CompletableFuture<WaitOutcome> releaseFuture = new CompletableFuture<>();
        // The same future goes into both maps: activeHoldFutures for off-thread disconnect
        // handling, and the WaitingConnection for release.
        activeHoldFutures.put(uuid, releaseFuture);
        waitingConnections.put(uuid, new WaitingConnection(uuid, playerName, connection, WaitMode.INITIAL_CONFIGURE, releaseFuture));

        // Recounted after queuing, so the new player shows in the dialogs, the ping snapshot and
        // the webhook message.
        int updatedCurrent = getActivePlayerCount(null);
        refreshWaitingDialogs(updatedCurrent);
        updatePingSnapshot(null);
        notifyDiscordPlayerWaiting(playerName, updatedCurrent);
        return releaseFuture;
    }

    public void handlePlayerReconfigure(PlayerConfigurationConnection connection) {
        if (!plugin.isEnabled()) {
            return;
        }

        // Re-dispatches itself onto the main thread, since the queues and dialogs are only changed
        // there.
        if (!Bukkit.isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin, () -> handlePlayerReconfigure(connection));
            return;
        }

        UUID uuid = connection.getProfile().getId();
        if (uuid == null) {
            return;
        }

        // Only players this class sent back to configuration are handled; any other
        // reconfiguration is ignored. Removing the entry here keeps the player from being tracked
        // as re-entering and queued at once.
        String reenteringName = reenteringPlayers.remove(uuid);
        if (reenteringName == null) {
            return;
        }

        // The connection closed during the phase switch, so only the other players' view is
        // updated.
        if (!DialogService.isConnectionActive(connection)) {
            if (state == ServerState.LOCKED) {
                refreshWaitingDialogs(getActivePlayerCount(null));
            }
            updatePingSnapshot(null);
            return;
        }

        // Uses the bypass state cached when the player was moved, as no Player object exists on
        // this connection.
        boolean bypassed = knownBypassCache.getOrDefault(uuid, false);

        // Locked and not bypassed: queue the player on this configuration connection, unlocking
        // instead if the count now reaches min-players in auto mode.
        if (state == ServerState.LOCKED && !bypassed) {
            String playerName = !reenteringName.isBlank() ? reenteringName : resolveConnectionName(connection, uuid);
            // Queued without a release future; release comes later from unlockServer completing
            // the reconfiguration.
            waitingConnections.put(uuid, new WaitingConnection(uuid, playerName, connection, WaitMode.RECONFIGURE, null));
            int current = getActivePlayerCount(null);
            // If the count already meets the minimum in AUTO mode, the server unlocks and this
            // entry is released with the rest.
            if (overrideMode == OverrideMode.AUTO && current >= minPlayers) {
                unlockServer(current);
                return;
            }
            refreshWaitingDialogs(current);
            updatePingSnapshot(null);
            return;
        }

        // The server is no longer locked or the player bypasses, so the player goes straight back
        // to play and is announced to if an unlock announcement is pending.
        connection.completeReconfiguration();
        scheduleFallbackUnlockAnnouncement(uuid, getActivePlayerCount(null));
        updatePingSnapshot(null);
    }

    /**
     * Disconnects a player waiting on the configuration connection (e.g. after leaving the waiting
     * dialog). Off the main thread, the queue cleanup is scheduled onto the main thread.
     */
    private void handleConfigDisconnect(UUID uuid, PlayerConfigurationConnection connection, Component fallbackReason) {
        // Off the main thread, the connection is closed and the hold released right away, using
        // the reason built when the dialog was made. The queue cleanup then follows on the main
        // thread.
        if (!Bukkit.isPrimaryThread()) {
            dialogService.closeWaitingDialog(connection);
            if (DialogService.isConnectionActive(connection)) {
                connection.disconnect(fallbackReason);
            }
            CompletableFuture<WaitOutcome> holdFuture = activeHoldFutures.remove(uuid);
            if (holdFuture != null) {
                holdFuture.complete(new WaitOutcome(true, fallbackReason));
            }
            if (plugin.isEnabled()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> handleWaitingDisconnect(uuid));
            }
            return;
        }

        int currentBefore = getActivePlayerCount(null);
        // The reason is built from the count before this player is removed, so it shows the number
        // the player last saw.
        Component disconnectReason = formatMessage("messages.dialog.disconnect-reason", currentBefore, 0);

        reenteringPlayers.remove(uuid);
        pendingUnlockAnnouncements.remove(uuid);

        WaitingConnection removed = waitingConnections.remove(uuid);
        CompletableFuture<WaitOutcome> holdFuture = activeHoldFutures.remove(uuid);
        // Falls back to the queued entry's own future when no hold was registered.
        if (holdFuture == null && removed != null) {
            holdFuture = removed.releaseFuture();
        }

        // The remaining players' dialogs are refreshed before this connection is closed, so their
        // count drops at once.
        if (state == ServerState.LOCKED) {
            refreshWaitingDialogs(getActivePlayerCount(null));
        }
        updatePingSnapshot(null);

        dialogService.closeWaitingDialog(connection);
        if (DialogService.isConnectionActive(connection)) {
            connection.disconnect(disconnectReason);
        }

        if (holdFuture != null) {
            // Completing with disconnected=true lets the blocked configure thread end. The
            // connection is already closed by then, so that thread skips its own disconnect.
            holdFuture.complete(new WaitOutcome(true, disconnectReason));
        }
    }

    /**
     * Releases any hold on a closed connection and removes the player from the queue on the main
     * thread.
     */
    public void handleConnectionClose(UUID playerId) {
        if (playerId == null || !plugin.isEnabled()) {
            return;
        }

        // The hold is released straight away from any thread, since activeHoldFutures is
        // concurrent, so the blocked configure thread stops waiting before the queue cleanup runs.
        CompletableFuture<WaitOutcome> holdFuture = activeHoldFutures.remove(playerId);
        if (holdFuture != null) {
            holdFuture.complete(WaitOutcome.RELEASED);
        }

        if (!Bukkit.isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin, () -> handleWaitingDisconnect(playerId));
            return;
        }
        handleWaitingDisconnect(playerId);
    }

    private void handleWaitingDisconnect(UUID playerId) {
        // Clears every trace of the player from the queues and releases any futures. wasTracked is
        // true if any map held the player, and only then are the remaining dialogs refreshed; the
        // ping snapshot is refreshed in every case.
        boolean wasTracked = reenteringPlayers.remove(playerId) != null;
        pendingUnlockAnnouncements.remove(playerId);

        CompletableFuture<WaitOutcome> holdFuture = activeHoldFutures.remove(playerId);
        if (holdFuture != null) {
            wasTracked = true;
            holdFuture.complete(WaitOutcome.RELEASED);
        }

        WaitingConnection removed = waitingConnections.remove(playerId);
        if (removed != null) {
            wasTracked = true;
            if (removed.releaseFuture() != null) {
                removed.releaseFuture().complete(WaitOutcome.RELEASED);
            }
        }

        if (wasTracked && state == ServerState.LOCKED) {
            refreshWaitingDialogs(getActivePlayerCount(null));
        }
        updatePingSnapshot(null);
    }

    // ------------------------------------------------------------------
    // Play state join / quit handling
    // ------------------------------------------------------------------

    public void handlePlayerJoin(Player joining) {
        // Reaching the play state ends all configuration-phase tracking, so every queue entry for
        // this player is dropped before counting.
        UUID joiningId = joining.getUniqueId();
        boolean bypassed = isBypassed(joining);
        knownBypassCache.put(joiningId, bypassed);

        reenteringPlayers.remove(joiningId);
        activeHoldFutures.remove(joiningId);
        WaitingConnection stale = waitingConnections.remove(joiningId);
        if (stale != null && stale.releaseFuture() != null) {
            stale.releaseFuture().complete(WaitOutcome.RELEASED);
        }

        int current = getActivePlayerCount(null);
        // A pending announcement uses the larger of the recorded and current counts. For example,
        // recorded 2 with a third player joined since then shows 3.
        Integer unlockedCount = pendingUnlockAnnouncements.remove(joiningId);
        if (unlockedCount != null) {
            sendUnlockAnnouncement(joining, Math.max(unlockedCount, current));
        }

        switch (state) {
            case LOCKED -> {
                // While LOCKED, a counted joiner can unlock the server in AUTO mode. Otherwise a
                // normal joiner is sent back into configuration, and a counted bypassed joiner
                // only updates the others' dialogs.
                if (overrideMode == OverrideMode.AUTO && current >= minPlayers) {
                    unlockServer(current);
                } else if (!bypassed) {
                    transitionPlayerToConfiguration(joining, current);
                } else if (countBypassedPlayers) {
                    refreshWaitingDialogs(current);
                }
            }
            case GRACE_PERIOD -> {
                // A join during the countdown can end it. A forced lock locks now, and a forced
                // unlock or reaching minPlayers unlocks with the cancelled message. Otherwise the
                // bar is updated and shown to the joiner unless bypassed.
                if (overrideMode == OverrideMode.FORCE_LOCKED) {
                    lockServer(null, current, false);
                } else if (overrideMode == OverrideMode.FORCE_UNLOCKED || current >= minPlayers) {
                    cancelGracePeriodAndUnlock(current, false);
                } else {
                    updateGraceBossBar(current);
                    if (graceBossBar != null && !bypassed) {
                        joining.showBossBar(graceBossBar);
                    }
                }
            }
            case UNLOCKED -> {
            }
        }

        updatePingSnapshot(null);
    }

    public void handlePlayerQuit(Player quitting) {
        UUID quittingId = quitting.getUniqueId();
        // Dialog tracking and the boss bar are cleared for every quit, including players only
        // switching into configuration.
        dialogService.untrackPlayer(quittingId);
        if (graceBossBar != null) {
            quitting.hideBossBar(graceBossBar);
        }

        // Players moving through the configuration connection (initial join waiting, or a
        // re-entrant config-phase player) are still queued, so they are not handled as a live quit.
        if (reenteringPlayers.containsKey(quittingId) || waitingConnections.containsKey(quittingId)) {
            return;
        }

        pendingUnlockAnnouncements.remove(quittingId);
        // The quitting player is excluded from both counts so they reflect who remains. current
        // counts players toward minPlayers, while totalRemaining counts every connected or queued
        // player.
        int current = getActivePlayerCount(quittingId);
        int totalRemaining = getTotalConnectedCount(quittingId);

        switch (state) {
            case LOCKED -> {
                // With nobody left there are no dialogs to refresh.
                if (totalRemaining > 0) {
                    refreshWaitingDialogs(current, quittingId);
                }
            }
            case UNLOCKED -> {
                // A forced unlock is not undone by quits.
                if (overrideMode == OverrideMode.FORCE_UNLOCKED) {
                    break;
                }
                switch (relockMode) {
                    case BELOW_MIN -> {
                        // An empty server locks quietly, as nobody needs moving. Otherwise
                        // dropping below minPlayers locks at once when the grace period is 0, or
                        // starts the countdown. Example: minPlayers 3 with three players, one
                        // quits, current is 2, and a 60 s countdown starts.
                        if (totalRemaining == 0) {
                            cancelGracePeriodInternal();
                            state = ServerState.LOCKED;
                            syncWorldFreeze();
                        } else if (current < minPlayers) {
                            if (gracePeriodSeconds <= 0) {
                                lockServer(quittingId, current, false);
                            } else {
                                startGracePeriod(quittingId, current);
                            }
                        }
                    }
                    case EMPTY -> {
                        // Relocks only when no counted players or no connections remain;
                        // lockServer gets a count of 0 since nobody counted is left.
                        if (current == 0 || totalRemaining == 0) {
                            cancelGracePeriodInternal();
                            if (totalRemaining == 0) {
                                state = ServerState.LOCKED;
                                syncWorldFreeze();
                            } else {
                                lockServer(quittingId, 0, false);
                            }
                        }
                    }
                    case NEVER -> {
                    }
                }
            }
            case GRACE_PERIOD -> {
                // During the countdown, a forced unlock ends it in favour of UNLOCKED, and a
                // forced lock ends it by locking now or, on an empty server, quietly.
                if (overrideMode == OverrideMode.FORCE_UNLOCKED) {
                    cancelGracePeriodInternal();
                    state = ServerState.UNLOCKED;
                    syncWorldFreeze();
                } else if (overrideMode == OverrideMode.FORCE_LOCKED) {
                    cancelGracePeriodInternal();
                    if (totalRemaining == 0) {
                        state = ServerState.LOCKED;
                        syncWorldFreeze();
                    } else {
                        lockServer(quittingId, current, false);
                    }
                } else {
                    switch (relockMode) {
                        // In BELOW_MIN the countdown keeps running while still below the minimum,
                        // with the bar showing the new count. Reaching the minimum again cancels
                        // it with the cancelled message.
                        case BELOW_MIN -> {
                            if (totalRemaining == 0) {
                                cancelGracePeriodInternal();
                                state = ServerState.LOCKED;
                                syncWorldFreeze();
                            } else if (current < minPlayers) {
                                updateGraceBossBar(current);
                            } else {
                                cancelGracePeriodAndUnlock(current, false);
                            }
                        }
                        case EMPTY -> {
                            // In EMPTY mode any quit ends the countdown. The server locks if no
                            // counted players or no connections remain, and otherwise goes back to
                            // UNLOCKED.
                            cancelGracePeriodInternal();
                            if (current == 0 || totalRemaining == 0) {
                                if (totalRemaining == 0) {
                                    state = ServerState.LOCKED;
                                    syncWorldFreeze();
                                } else {
                                    lockServer(quittingId, 0, false);
                                }
                            } else {
                                state = ServerState.UNLOCKED;
                                syncWorldFreeze();
                            }
                        }
                        case NEVER -> {
                            // NEVER does not relock, so a running countdown is simply dropped.
                            cancelGracePeriodInternal();
                            state = ServerState.UNLOCKED;
                            syncWorldFreeze();
                        }
                    }
                }
            }
        }

        // Uses the same exclusion, so the leaving player drops out of the ping count and list.
        updatePingSnapshot(quittingId);
    }

    public void handlePlayerRespawn(Player player) {
        // Only locked players are handled. The move is deferred one tick, and the player is looked
        // up again by UUID, since it may have left or the server may have unlocked by then.
        if (!isPlayerLocked(player)) {
            return;
        }
        UUID playerId = player.getUniqueId();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player fresh = Bukkit.getPlayer(playerId);
            if (fresh == null || !fresh.isOnline() || !isPlayerLocked(fresh)) {
                return;
            }
            int current = getActivePlayerCount(null);
            transitionPlayerToConfiguration(fresh, current);
        });
    }

    // ------------------------------------------------------------------
    // State evaluation
    // ------------------------------------------------------------------

    private void reevaluateState() {
        // Brings the state in line with the counts, the override and the relock mode after a
        // reload or a return to AUTO. Some branches set the state directly without syncing the
        // worlds; both callers run syncWorldFreeze afterwards.
        int current = getActivePlayerCount(null);
        int totalConnected = getTotalConnectedCount(null);

        // An existing forced lock still moves newly locked online players to configuration, such
        // as players whose bypass was removed by the reload.
        if (overrideMode == OverrideMode.FORCE_LOCKED) {
            if (state != ServerState.LOCKED) {
                lockServer(null, current, false);
            } else {
                if (totalConnected > 0) {
                    for (Player player : getLockedOnlinePlayers(null)) {
                        transitionPlayerToConfiguration(player, current);
                    }
                    refreshWaitingDialogs(getActivePlayerCount(null));
                }
            }
            return;
        }

        if (overrideMode == OverrideMode.FORCE_UNLOCKED) {
            switch (state) {
                case LOCKED -> unlockServer(current);
                case GRACE_PERIOD -> cancelGracePeriodAndUnlock(current, false);
                case UNLOCKED -> {
                }
            }
            return;
        }

        if (current >= minPlayers) {
            switch (state) {
                case LOCKED -> unlockServer(current);
                case GRACE_PERIOD -> cancelGracePeriodAndUnlock(current, false);
                case UNLOCKED -> {
                }
            }
            return;
        }

        switch (state) {
            case LOCKED -> {
                // Locked with nobody connected, so only stray countdown state is cleared.
                if (totalConnected == 0) {
                    cancelGracePeriodInternal();
                    return;
                }
                // Locked online players not yet queued are moved to configuration;
                // transitionPlayerToConfiguration skips anyone already in transit.
                for (Player player : getLockedOnlinePlayers(null)) {
                    transitionPlayerToConfiguration(player, current);
                }
                refreshWaitingDialogs(getActivePlayerCount(null));
            }
            case UNLOCKED -> {
                switch (relockMode) {
                    case BELOW_MIN -> {
                        // Same relock rules as in handlePlayerQuit, with no player excluded.
                        if (totalConnected == 0) {
                            cancelGracePeriodInternal();
                            state = ServerState.LOCKED;
                        } else if (gracePeriodSeconds <= 0) {
                            lockServer(null, current, false);
                        } else {
                            startGracePeriod(null, current);
                        }
                    }
                    case EMPTY -> {
                        if (current == 0 || totalConnected == 0) {
                            cancelGracePeriodInternal();
                            if (totalConnected == 0) {
                                state = ServerState.LOCKED;
                            } else {
                                lockServer(null, 0, false);
                            }
                        }
                    }
                    case NEVER -> {
                    }
                }
            }
            case GRACE_PERIOD -> {
                switch (relockMode) {
                    case BELOW_MIN -> {
                        if (totalConnected == 0) {
                            cancelGracePeriodInternal();
                            state = ServerState.LOCKED;
                        } else if (gracePeriodSeconds <= 0) {
                            // A grace period turned off by the reload makes the running countdown
                            // expire at once, with the expired message.
                            cancelGracePeriodInternal();
                            lockServer(null, current, true);
                        } else {
                            // A running countdown adopts a changed grace length: the total becomes
                            // the new setting and the remaining time is capped by it. With 45 s
                            // left and the setting cut to 30, the bar shows 30 of 30; with 20 s
                            // left and the setting raised to 60, it shows 20 of 60.
                            graceTotalSeconds = gracePeriodSeconds;
                            if (graceRemainingSeconds > gracePeriodSeconds) {
                                graceRemainingSeconds = gracePeriodSeconds;
                            }
                            syncGraceBossBarViewers(null);
                            updateGraceBossBar(current);
                        }
                    }
                    case EMPTY -> {
                        cancelGracePeriodInternal();
                        if (current == 0 || totalConnected == 0) {
                            if (totalConnected == 0) {
                                state = ServerState.LOCKED;
                            } else {
                                lockServer(null, 0, false);
                            }
                        } else {
                            state = ServerState.UNLOCKED;
                        }
                    }
                    case NEVER -> {
                        cancelGracePeriodInternal();
                        state = ServerState.UNLOCKED;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // State transitions
    // ------------------------------------------------------------------

    private void unlockServer(int current) {
        // The countdown is cancelled and the state switched first, so every check made while
        // releasing players sees UNLOCKED.
        cancelGracePeriodInternal();
        state = ServerState.UNLOCKED;
        syncWorldFreeze();

        // In-game fallback dialogs are closed for everyone before the announcement.
        dialogService.closeAllPlayerDialogs();

        // Players already online are announced to now, and any pending entry for them is dropped
        // so they are not announced to twice.
        for (Player player : Bukkit.getOnlinePlayers()) {
            pendingUnlockAnnouncements.remove(player.getUniqueId());
            sendUnlockAnnouncement(player, current);
        }

        // The queue is copied and cleared before any release, so the map is already empty while
        // the entries are released, and each entry is handled once.
        List<WaitingConnection> toRelease = new ArrayList<>(waitingConnections.values());
        waitingConnections.clear();

        for (WaitingConnection waiting : toRelease) {
            UUID uuid = waiting.playerId();
            activeHoldFutures.remove(uuid);
            // Released players are not online yet, so their announcement is recorded for
            // handlePlayerJoin.
            pendingUnlockAnnouncements.put(uuid, current);
            dialogService.closeWaitingDialog(waiting.connection());

            // Initial-configure entries are released by completing their future, which lets the
            // blocked thread return. Reconfigure entries are released by finishing the
            // reconfiguration, with a delayed fallback announcement.
            if (waiting.mode() == WaitMode.INITIAL_CONFIGURE && waiting.releaseFuture() != null) {
                waiting.releaseFuture().complete(WaitOutcome.RELEASED);
            } else if (waiting.mode() == WaitMode.RECONFIGURE
                && DialogService.isConnectionActive(waiting.connection())) {
                waiting.connection().completeReconfiguration();
                scheduleFallbackUnlockAnnouncement(uuid, current);
            }
        }

        // Players still switching into configuration get a pending announcement too;
        // handlePlayerReconfigure then lets them straight through.
        for (UUID uuid : reenteringPlayers.keySet()) {
            pendingUnlockAnnouncements.put(uuid, current);
        }

        updatePingSnapshot(null);
        // Sent after the queue was cleared and the state switched, so its {players} list only
        // holds players still switching into configuration.
        notifyDiscordServerUnlocked(current);
    }

    private void scheduleFallbackUnlockAnnouncement(UUID playerId, int unlockCount) {
        // Runs 10 ticks later, half a second at 20 ticks per second, and acts only if the pending
        // entry is still there, so a player already announced to in handlePlayerJoin is skipped.
        // The count shown is the largest of the recorded, passed and live counts.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Integer recordedCount = pendingUnlockAnnouncements.remove(playerId);
            if (recordedCount == null) {
                return;
            }
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                sendUnlockAnnouncement(player, Math.max(Math.max(recordedCount, unlockCount), getActivePlayerCount(null)));
            }
        }, 10L);
    }

    private void sendUnlockAnnouncement(Player player, int current) {
        // Chat, title and subtitle each read their own config path; an empty path yields an empty
        // component, which is still sent.
        Component chatMessage = formatMessage("messages.unlock.chat", current, 0);
        Component titleText = formatMessage("messages.unlock.title", current, 0);
        Component subtitleText = formatMessage("messages.unlock.subtitle", current, 0);
        Title title = Title.title(titleText, subtitleText, UNLOCK_TITLE_TIMES);

        player.sendMessage(chatMessage);
        player.showTitle(title);
        playUnlockSound(player);
    }

    private void playUnlockSound(Player player) {
        // Skipped when the sound is turned off, when the key failed to parse, or for a player who
        // has gone offline.
        if (!unlockSoundEnabled || unlockSoundKey == null || !player.isOnline()) {
            return;
        }
        Sound sound = Sound.sound(unlockSoundKey, Sound.Source.MASTER, unlockSoundVolume, unlockSoundPitch);
        player.playSound(sound, Sound.Emitter.self());
    }

    private void notifyDiscordPlayerWaiting(String playerName, int current) {
        // Sends nothing unless the webhook is enabled and both the URL and the template are
        // non-blank. Placeholders are plain string replacements, with {players} filled from the
        // current waiting list.
        if (!discordWebhookEnabled || discordWebhookUrl.isBlank() || discordPlayerWaitingTemplate.isBlank()) {
            return;
        }
        String content = discordPlayerWaitingTemplate
            .replace("{player}", playerName)
            .replace("{current}", String.valueOf(current))
            .replace("{required}", String.valueOf(minPlayers))
            .replace("{players}", getWaitingPlayersText());
        webhookService.sendAsync(discordWebhookUrl, content);
    }

    private void notifyDiscordServerUnlocked(int current) {
        // Same guards and placeholders as the waiting notice, without {player}.
        if (!discordWebhookEnabled || discordWebhookUrl.isBlank() || discordServerUnlockedTemplate.isBlank()) {
            return;
        }
        String content = discordServerUnlockedTemplate
            .replace("{current}", String.valueOf(current))
            .replace("{required}", String.valueOf(minPlayers))
            .replace("{players}", getWaitingPlayersText());
        webhookService.sendAsync(discordWebhookUrl, content);
    }

    private void startGracePeriod(UUID excludedPlayerId, int current) {
        // Any previous countdown is cancelled first, so only one timer and one boss bar exist at a
        // time.
        cancelGracePeriodInternal();
        state = ServerState.GRACE_PERIOD;
        syncWorldFreeze();
        graceTotalSeconds = gracePeriodSeconds;
        graceRemainingSeconds = gracePeriodSeconds;

        Component barName = formatMessage("messages.grace-period.bossbar", current, graceRemainingSeconds);
        // The bar is red at 10 seconds or less, so an 8 s grace period starts red.
        BossBar.Color color = graceRemainingSeconds <= 10 ? BossBar.Color.RED : BossBar.Color.YELLOW;
        graceBossBar = BossBar.bossBar(barName, 1.0f, color, BossBar.Overlay.PROGRESS);

        Component warningMessage = formatMessage("messages.grace-period.start", current, graceRemainingSeconds);
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Bypassed players and the player who is quitting get neither the bar nor the warning.
            if ((excludedPlayerId != null && player.getUniqueId().equals(excludedPlayerId)) || isBypassed(player)) {
                continue;
            }
            player.showBossBar(graceBossBar);
            player.sendMessage(warningMessage);
        }

        // First tick after 20 ticks, then every 20, which is once a second at the normal tick
        // rate.
        graceTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickGracePeriod, 20L, 20L);
    }

    private void tickGracePeriod() {
        // Each tick first checks, in order, for conditions that end the countdown without expiry:
        // state changed, forced unlock, forced lock, NEVER, EMPTY, minimum reached, nobody
        // connected. Only then does the remaining time drop.
        if (state != ServerState.GRACE_PERIOD) {
            cancelGracePeriodInternal();
            return;
        }

        if (overrideMode == OverrideMode.FORCE_UNLOCKED) {
            cancelGracePeriodInternal();
            state = ServerState.UNLOCKED;
            syncWorldFreeze();
            updatePingSnapshot(null);
            return;
        }
        if (overrideMode == OverrideMode.FORCE_LOCKED) {
            cancelGracePeriodInternal();
            lockServer(null, getActivePlayerCount(null), false);
            return;
        }

        if (relockMode == RelockMode.NEVER) {
            cancelGracePeriodInternal();
            state = ServerState.UNLOCKED;
            syncWorldFreeze();
            return;
        }

        int current = getActivePlayerCount(null);

        // In EMPTY mode a countdown never runs its course; the first tick either locks or returns
        // to UNLOCKED.
        if (relockMode == RelockMode.EMPTY) {
            cancelGracePeriodInternal();
            if (current == 0 || getTotalConnectedCount(null) == 0) {
                if (getTotalConnectedCount(null) == 0) {
                    state = ServerState.LOCKED;
                    syncWorldFreeze();
                } else {
                    lockServer(null, 0, false);
                }
            } else {
                state = ServerState.UNLOCKED;
                syncWorldFreeze();
            }
            updatePingSnapshot(null);
            return;
        }

        if (current >= minPlayers) {
            cancelGracePeriodAndUnlock(current, false);
            return;
        }

        if (getTotalConnectedCount(null) == 0) {
            cancelGracePeriodInternal();
            state = ServerState.LOCKED;
            syncWorldFreeze();
            updatePingSnapshot(null);
            return;
        }

        // Example: a 60 s grace period reaches 0 on the sixtieth tick, about a minute after it
        // started, and then locks with the expired message.
        graceRemainingSeconds--;
        if (graceRemainingSeconds <= 0) {
            cancelGracePeriodInternal();
            lockServer(null, current, true);
            return;
        }

        updateGraceBossBar(current);
    }

    private void cancelGracePeriodAndUnlock(int current, boolean fromForceUnlock) {
        // fromForceUnlock selects the full unlock announcement and webhook; otherwise players only
        // get the grace-cancelled message.
        cancelGracePeriodInternal();
        state = ServerState.UNLOCKED;
        syncWorldFreeze();

        if (fromForceUnlock) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                sendUnlockAnnouncement(player, current);
            }
            notifyDiscordServerUnlocked(current);
        } else {
            Component message = formatMessage("messages.grace-period.cancelled", current, 0);
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendMessage(message);
            }
        }

        updatePingSnapshot(null);
    }

    private void lockServer(UUID excludedPlayerId, int current, boolean fromGraceExpiry) {
        // The state is set to LOCKED before mob targets are cleared, because isPlayerLocked checks
        // the state to decide which targets to drop.
        cancelGracePeriodInternal();
        state = ServerState.LOCKED;
        syncWorldFreeze();
        clearMobTargetsOnLockedPlayers();

        // excludedPlayerId keeps a quitting player out of the moved list, the dialog count and the
        // ping snapshot.
        List<Player> lockedPlayers = getLockedOnlinePlayers(excludedPlayerId);
        // The expired message is sent only when the countdown ran out.
        Component expiredMessage = fromGraceExpiry ? formatMessage("messages.grace-period.expired", current, 0) : null;

        for (Player player : lockedPlayers) {
            if (expiredMessage != null) {
                player.sendMessage(expiredMessage);
            }
            transitionPlayerToConfiguration(player, current);
        }

        refreshWaitingDialogs(getActivePlayerCount(excludedPlayerId), excludedPlayerId);
        updatePingSnapshot(excludedPlayerId);
    }

    private void transitionPlayerToConfiguration(Player player, int current) {
        // Bypassed or offline players are left alone. For the rest, the cache is set to false so
        // later counts treat them as normal players while they are off the online list.
        if (!player.isOnline() || isBypassed(player)) {
            return;
        }
        UUID uuid = player.getUniqueId();
        knownBypassCache.put(uuid, false);

        // Players already switching or queued are skipped, so repeated calls do not reenter twice.
        if (reenteringPlayers.containsKey(uuid) || waitingConnections.containsKey(uuid)) {
            return;
        }

        // The name is recorded before reentering, so the quit that follows is treated by
        // handlePlayerQuit as a phase switch, and handlePlayerReconfigure knows to queue the
        // player.
        reenteringPlayers.put(uuid, player.getName());
        try {
            player.getConnection().reenterConfiguration();
        } catch (Exception ex) {
            // If the switch throws, the entry is undone and the player stays in game behind the
            // waiting dialog instead.
            reenteringPlayers.remove(uuid);
            plugin.getLogger().warning(
                "Failed to transition " + player.getName()
                    + " back to configuration phase (" + ex.getMessage() + "); showing in-game waiting dialog."
            );
            dialogService.showWaitingDialog(player, buildPlayerWaitingDialog(player, current));
        }
    }

    private void refreshWaitingDialogs(int current) {
        refreshWaitingDialogs(current, null);
    }

    private void refreshWaitingDialogs(int current, UUID excludedPlayerId) {
        // Closed connections are pruned first and their futures released. The count is recomputed
        // only when something was pruned; otherwise the caller's value is used.
        boolean pruned = false;
        Iterator<WaitingConnection> iterator = waitingConnections.values().iterator();
        while (iterator.hasNext()) {
            WaitingConnection waiting = iterator.next();
            if (!DialogService.isConnectionActive(waiting.connection())) {
                iterator.remove();
                activeHoldFutures.remove(waiting.playerId());
                if (waiting.releaseFuture() != null) {
                    waiting.releaseFuture().complete(WaitOutcome.RELEASED);
                }
                pruned = true;
            }
        }

        int effectiveCurrent = pruned ? getActivePlayerCount(excludedPlayerId) : current;
        String waitingPlayers = getWaitingPlayersText(excludedPlayerId);
        // The quit reason is built once with the current count and list and captured by every
        // dialog's quit action; handleConfigDisconnect uses it only when running off the main
        // thread.
        Component disconnectReason = formatMessage("messages.dialog.disconnect-reason", effectiveCurrent, 0, waitingPlayers);

        for (WaitingConnection waiting : List.copyOf(waitingConnections.values())) {
            // Each remaining queued connection except the excluded player gets a freshly built
            // dialog showing the new count and names.
            if (excludedPlayerId != null && waiting.playerId().equals(excludedPlayerId)) {
                continue;
            }
            Dialog dialog = dialogService.createWaitingDialog(
                this,
                effectiveCurrent,
                waitingPlayers,
                () -> handleConfigDisconnect(waiting.playerId(), waiting.connection(), disconnectReason)
            );
            dialogService.showWaitingDialog(waiting.connection(), dialog);
        }

        // Locked online players not in transit get the in-game fallback dialog, and the whole map
        // is handed to syncPlayerDialogs at once.
        Map<Player, Dialog> fallbackInGame = new LinkedHashMap<>();
        for (Player player : getLockedOnlinePlayers(excludedPlayerId)) {
            UUID uuid = player.getUniqueId();
            if (reenteringPlayers.containsKey(uuid) || waitingConnections.containsKey(uuid)) {
                continue;
            }
            fallbackInGame.put(player, buildPlayerWaitingDialog(player, effectiveCurrent));
        }
        dialogService.syncPlayerDialogs(fallbackInGame);
    }

    /**
     * Builds the waiting dialog for an in-game player. Its quit action kicks the player on the main
     * thread, with the kick reason built at action time.
     */
    private Dialog buildPlayerWaitingDialog(Player player, int current) {
        // The waiting list is read when the dialog is built, while the count in the kick reason is
        // read when the action runs.
        String waitingPlayers = getWaitingPlayersText();
        UUID playerId = player.getUniqueId();
        return dialogService.createWaitingDialog(this, current, waitingPlayers, () -> {
            Runnable kickTask = () -> {
                // The player is looked up again by UUID, so nobody is kicked if the player already
                // left.
                Player fresh = Bukkit.getPlayer(playerId);
                if (fresh != null && fresh.isOnline()) {
                    Component reason = formatMessage("messages.dialog.disconnect-reason", getActivePlayerCount(null), 0);
                    fresh.kick(reason, PlayerKickEvent.Cause.PLUGIN);
                }
            };
            if (Bukkit.isPrimaryThread()) {
                kickTask.run();
            } else {
                plugin.getServer().getScheduler().runTask(plugin, kickTask);
            }
        });
    }

    private void updateGraceBossBar(int current) {
        if (graceBossBar == null) {
            return;
        }
        // Progress is remaining over total, clamped to 0–1, so 15 of 60 seconds gives 0.25.
        // Math.max(1, …) keeps the division defined when the total is 0.
        float progress = Math.clamp((float) graceRemainingSeconds / Math.max(1, graceTotalSeconds), 0.0f, 1.0f);
        graceBossBar.name(formatMessage("messages.grace-period.bossbar", current, graceRemainingSeconds));
        graceBossBar.progress(progress);
        graceBossBar.color(graceRemainingSeconds <= 10 ? BossBar.Color.RED : BossBar.Color.YELLOW);
    }

    private void syncGraceBossBarViewers(UUID excludedPlayerId) {
        // Used after a reload, when bypass permissions may have changed: bypassed players lose the
        // bar and everyone else is shown it.
        if (graceBossBar == null) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (excludedPlayerId != null && player.getUniqueId().equals(excludedPlayerId)) {
                continue;
            }
            if (isBypassed(player)) {
                player.hideBossBar(graceBossBar);
            } else {
                player.showBossBar(graceBossBar);
            }
        }
    }

    private void cancelGracePeriodInternal() {
        // Stops the timer, hides the bar from every online player and zeroes both counters. With
        // no countdown running it only resets the counters.
        if (graceTask != null) {
            graceTask.cancel();
            graceTask = null;
        }
        if (graceBossBar != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.hideBossBar(graceBossBar);
            }
            graceBossBar = null;
        }
        graceRemainingSeconds = 0;
        graceTotalSeconds = 0;
    }

    private void clearMobTargetsOnLockedPlayers() {
        for (World world : Bukkit.getWorlds()) {
            for (Mob mob : world.getEntitiesByClass(Mob.class)) {
                // Only mobs targeting players who are now locked lose their target; bypassed
                // players keep theirs.
                if (mob.getTarget() instanceof Player target && isPlayerLocked(target)) {
                    mob.setTarget(null);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Messaging helpers
    // ------------------------------------------------------------------

    public Component formatMessage(String configPath, int current, int seconds) {
        // Fills {players} with the live waiting list; a missing or empty config entry yields an
        // empty component.
        return formatMessage(configPath, current, seconds, getWaitingPlayersText());
    }

    public Component formatMessage(String configPath, int current, int seconds, String waitingPlayers) {
        String raw = plugin.getConfig().getString(configPath, "");
        if (raw.isEmpty()) {
            return Component.empty();
        }
        return deserializeWithPlaceholders(raw, current, seconds, null, waitingPlayers);
    }

    public Component formatMessageWithFallback(String configPath, String fallback, int current, int seconds, String waitingPlayers) {
        // Unlike formatMessage, the given fallback text is used when the config path is missing.
        String raw = plugin.getConfig().getString(configPath, fallback);
        if (raw == null || raw.isEmpty()) {
            return Component.empty();
        }
        return deserializeWithPlaceholders(raw, current, seconds, null, waitingPlayers);
    }

    public Component formatCommandMessage(String configPath) {
        return formatCommandMessageWithFallback(configPath, "");
    }

    public Component formatCommandMessageWithFallback(String configPath, String fallback) {
        // Command messages also fill {seconds} with the remaining grace time and {state} with the
        // formatted state label.
        int current = getActivePlayerCount(null);
        String raw = plugin.getConfig().getString(configPath, fallback);
        if (raw == null || raw.isEmpty()) {
            return Component.empty();
        }
        return deserializeWithPlaceholders(raw, current, graceRemainingSeconds, getFormattedStateComponent(), getWaitingPlayersText());
    }

    public Component formatStatusMessage() {
        int current = getActivePlayerCount(null);
        String waitingPlayers = getWaitingPlayersText();
        String raw = plugin.getConfig().getString("messages.commands.status", "");
        Component message = raw.isEmpty()
            ? Component.empty()
            : deserializeWithPlaceholders(raw, current, graceRemainingSeconds, getFormattedStateComponent(), waitingPlayers);
        // Templates without {relock_mode} get a relock mode line appended, so the status always
        // shows the mode.
        if (!raw.contains("{relock_mode}")) {
            message = message.append(deserializeWithPlaceholders(
                "\n<gray>Relock mode:</gray> <aqua>{relock_mode}</aqua>",
                current,
                graceRemainingSeconds,
                null,
                waitingPlayers
            ));
        }
        // The grace extra line is added only during a countdown, and only if its config text is
        // non-empty.
        if (state == ServerState.GRACE_PERIOD) {
            Component extra = formatCommandMessage("messages.commands.status-grace-extra");
            if (!extra.equals(Component.empty())) {
                message = message.append(extra);
            }
        }
        return message;
    }

    private Component deserializeWithPlaceholders(String raw, int current, int seconds, Component stateComponent, String waitingPlayers) {
        // Numbers and {relock_mode} are replaced in the raw text before MiniMessage parsing, so
        // "{current}/{required}" with 1 of 2 becomes "1/2". {players} and {state} are replaced in
        // the parsed component, so names stay plain text and the state keeps its own formatting.
        String substituted = raw
            .replace("{current}", String.valueOf(current))
            .replace("{required}", String.valueOf(minPlayers))
            .replace("{seconds}", String.valueOf(seconds))
            .replace("{relock_mode}", relockMode.name());
        Component component = miniMessage.deserialize(substituted);
        if (waitingPlayers != null) {
            component = component.replaceText(TextReplacementConfig.builder().matchLiteral("{players}").replacement(waitingPlayers).build());
        }
        if (stateComponent != null) {
            component = component.replaceText(TextReplacementConfig.builder().matchLiteral("{state}").replacement(stateComponent).build());
        }
        return component;
    }

    public Component getFormattedStateComponent() {
        // Reads the state label from config, falling back to the enum name such as GRACE_PERIOD,
        // and appends the forced suffix whenever an override is active.
        String path = switch (state) {
            case LOCKED       -> "messages.commands.states.locked";
            case UNLOCKED     -> "messages.commands.states.unlocked";
            case GRACE_PERIOD -> "messages.commands.states.grace-period";
        };
        String fallback = state.name();
        String raw = plugin.getConfig().getString(path, fallback);
        Component component = miniMessage.deserialize(raw);
        if (overrideMode != OverrideMode.AUTO) {
            String forcedSuffix = plugin.getConfig().getString("messages.commands.states.forced-suffix", " <gray>(Forced)</gray>");
            if (!forcedSuffix.isEmpty()) {
                component = component.append(miniMessage.deserialize(forcedSuffix));
            }
        }
        return component;
    }
}
