// Stand-in for a Paper server: one connected client. In play it is the Player and its game
// connection; in configuration its Configuration is the connection. What it is shown is printed.
package standin.server;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;

/**
 * Serves as the Player and its game connection at once, and prints whatever it is shown instead of
 * sending it; StandInServer sets connected, inPlay and configuration, and click acts as a client
 * pressing a dialog's first button.
 */
final class Client implements Player, PlayerGameConnection, BossBar.Listener {

    /**
     * How often each dialog action ran, so a callback runs at most its Options.uses() times.
     */
    private static final Map<Object, AtomicInteger> ACTION_USES = Collections.synchronizedMap(new IdentityHashMap<>());

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean canReconfigure;
    private final Set<BossBar> bossBars = ConcurrentHashMap.newKeySet();
    volatile Configuration configuration;
    volatile boolean inPlay;
    volatile boolean connected = true;
    private volatile Dialog dialog;

    Client(StandInServer server, String name, boolean canReconfigure) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
        this.canReconfigure = canReconfigure;
    }

    private void print(String what) {
        StandInServer.print("[" + name + "] " + what);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return connected && inPlay;
    }

    @Override
    public boolean isOp() {
        return server.isOp(uuid);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(uuid, node);
    }

    @Override
    public PlayerGameConnection getConnection() {
        return this;
    }

    @Override
    public boolean isConnected() {
        return connected && inPlay;
    }

    @Override
    public void disconnect(Component reason) {
        server.close(this, "disconnected: " + StandInServer.plain(reason));
    }

    @Override
    public void kick(Component message, PlayerKickEvent.Cause cause) {
        // The cause is ignored and no PlayerKickEvent is fired, so no plug-in can cancel the kick,
        // unlike Paper.
        server.close(this, "kicked: " + StandInServer.plain(message));
    }

    /**
     * Acts on the next tick, as a real client's round trip does.
     */
    @Override
    public void reenterConfiguration() {
        if (!canReconfigure) {
            throw new IllegalStateException(name + "'s client cannot re-enter configuration");
        }
        server.scheduler.schedule(null, () -> server.reconfigure(this), 1, 0);
    }

    @Override
    public void sendMessage(Component message) {
        print("chat: " + StandInServer.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        print("title: " + StandInServer.plain(title.title()) + " | " + StandInServer.plain(title.subtitle()));
    }

    @Override
    public void playSound(Sound sound, Sound.Emitter emitter) {
        // The emitter is ignored; only the sound's key is printed.
        print("sound: " + sound.name().asString());
    }

    @Override
    public void showDialog(DialogLike dialogLike) {
        // Only built dialogs with plain-message bodies and a multi-action type are handled; any
        // other kind makes a cast here or below throw, where Paper shows every dialog.
        Dialog shown = (Dialog) dialogLike;
        dialog = shown;
        DialogBase base = ((Dialog.Built) shown).base();
        String body = base.body().stream()
                .map(part -> StandInServer.plain(((PlainMessageDialogBody) part).contents()))
                .collect(Collectors.joining(" "));
        String buttons = buttons(shown).stream()
                .map(button -> "[" + StandInServer.plain(button.label()) + "]")
                .collect(Collectors.joining(" "));
        print("dialog: " + StandInServer.plain(base.title()) + " | " + body + " | " + buttons);
    }

    private static List<ActionButton> buttons(Dialog dialog) {
        return ((MultiActionType) ((Dialog.Built) dialog).type()).actions();
    }

    @Override
    public void closeDialog() {
        if (dialog != null) {
            dialog = null;
            print("dialog closed");
        }
    }

    /**
     * Presses the first button of the dialog on show. A CLOSE after-action closes it on the client
     * side, as the game does.
     */
    void click() {
        Dialog shown = dialog;
        if (shown == null || !connected) {
            return;
        }
        if (((Dialog.Built) shown).base().afterAction() == DialogBase.DialogAfterAction.CLOSE) {
            dialog = null;
        }
        if (buttons(shown).getFirst().action() instanceof DialogAction.CustomClick click
                && ACTION_USES.computeIfAbsent(click, key -> new AtomicInteger()).incrementAndGet() <= click.options().uses()) {
            click.callback().accept(null, this);
        }
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) {
            bar.addListener(this);
            printBar(bar);
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) {
            bar.removeListener(this);
            print("bossbar hidden");
        }
    }

    private void printBar(BossBar bar) {
        print(String.format(Locale.ROOT, "bossbar: %s (%.2f, %s)", StandInServer.plain(bar.name()), bar.progress(), bar.color()));
    }

    @Override
    public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
        printBar(bar);
    }

    @Override
    public void bossBarProgressChanged(BossBar bar, float oldProgress, float newProgress) {
        printBar(bar);
    }

    @Override
    public void bossBarColorChanged(BossBar bar, BossBar.Color oldColor, BossBar.Color newColor) {
        printBar(bar);
    }
}
