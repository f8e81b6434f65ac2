/*
 * Builds a waiting dialog that cannot be closed with Escape and has a single disconnect button,
 * then shows or closes it on configuration-phase connections and on online players. Players shown
 * a dialog through the Player overload are recorded in activePlayerDialogs, so syncPlayerDialogs
 * can close the dialogs of anyone no longer in the locked map and closeAllPlayerDialogs can close
 * every tracked one. The closeDialog and isConnected methods are looked up once by reflection.
 * When they are absent, closing does nothing and every non-null connection counts as active.
 */
package org.lorderex.waitforme;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class DialogService {

    private static final String VERTICAL_PADDING = "\n\n\n\n";
    private static final String DEFAULT_LOCKED_TITLE = "<red><bold>Server Locked</bold></red>";
    private static final String DEFAULT_LOCKED_BODY = "<white>The server has been manually locked by an administrator.</white>\n<gray>Please wait until it is unlocked.</gray>";

    /**
     * Both lookups run once when the class loads, and a null result is kept for the life of the
     * class.
     */
    private static final Method CLOSE_DIALOG_METHOD = findMethod(Audience.class, "closeDialog");
    private static final Method IS_CONNECTED_METHOD = findMethod(PlayerConnection.class, "isConnected");
    /**
     * Holds only players shown a dialog through the Player overload of showWaitingDialog, never
     * configuration-phase connections.
     */
    private final Set<UUID> activePlayerDialogs = new HashSet<>();

    // Optional API methods are looked up reflectively; null when the server lacks them.
    private static Method findMethod(Class<?> type, String name) {
        try {
            // getMethod finds only public methods, here ones taking no parameters.
            return type.getMethod(name);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    public static boolean isConnectionActive(PlayerConfigurationConnection connection) {
        if (connection == null) return false;
        // Without isConnected there is no way to ask, so the connection is assumed open and
        // dialogs are still sent.
        if (IS_CONNECTED_METHOD == null) return true;

        try {
            // Comparing against Boolean.TRUE turns a null result into false instead of failing on
            // unboxing.
            return Boolean.TRUE.equals(IS_CONNECTED_METHOD.invoke(connection));
        } catch (ReflectiveOperationException ignored) {
            // A failed reflective call is treated as connected, the same as a missing method.
            return true;
        }
    }

    /**
     * Does nothing when closeDialog is unavailable, and a failed call is ignored, so the dialog
     * can stay open on the client.
     */
    private static void closeDialogCompat(Audience audience) {
        if (CLOSE_DIALOG_METHOD == null || audience == null) {
            return;
        }

        try {
            CLOSE_DIALOG_METHOD.invoke(audience);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public Dialog createWaitingDialog(
            WaitManager waitManager,
            int current,
            String waitingPlayers,
            Runnable onDisconnect
    ) {
        // Only FORCE_LOCKED switches to the locked title and body, which fall back to the built-in
        // defaults. The disconnect label uses the same key in every mode.
        boolean manuallyLocked = waitManager.getOverrideMode() == WaitManager.OverrideMode.FORCE_LOCKED;
        Component title = manuallyLocked
                ? waitManager.formatMessageWithFallback("messages.dialog.locked-title", DEFAULT_LOCKED_TITLE, current, 0, waitingPlayers)
                : waitManager.formatMessage("messages.dialog.title", current, 0, waitingPlayers);
        Component body = manuallyLocked
                ? waitManager.formatMessageWithFallback("messages.dialog.locked-body", DEFAULT_LOCKED_BODY, current, 0, waitingPlayers)
                : waitManager.formatMessage("messages.dialog.body", current, 0, waitingPlayers);
        Component disconnectLabel =
                waitManager.formatMessage("messages.dialog.disconnect-button", current, 0, waitingPlayers);
        return createWaitingDialog(title, body, disconnectLabel, onDisconnect);
    }

    public Dialog createWaitingDialog(
            Component title,
            Component body,
            Component disconnectLabel,
            Runnable onDisconnect
    ) {
        // The click callback allows one use, so this button runs onDisconnect at most once for
        // each dialog built.
        ActionButton disconnectButton = ActionButton.builder(disconnectLabel)
                .action(DialogAction.customClick(
                        (view, audience) -> onDisconnect.run(),
                        ClickCallback.Options.builder().uses(1).build()
                ))
                .build();

        // The leading newlines push the body text down inside the dialog.
        Component paddedBody = Component.text(VERTICAL_PADDING).append(body);
        // Escape is disabled so the player can leave only through the button, and the dialog
        // closes after that action.
        DialogBase base = DialogBase.builder(title)
                .canCloseWithEscape(false)
                .pause(false)
                .afterAction(DialogBase.DialogAfterAction.CLOSE)
                .body(List.of(DialogBody.plainMessage(paddedBody)))
                .build();

        // A multi-action type with one column and one entry lays the disconnect button out on its
        // own row.
        return Dialog.create(factory -> factory.empty()
                .base(base)
                .type(DialogType.multiAction(List.of(disconnectButton))
                        .columns(1)
                        .build()));
    }

    /**
     * This overload does not touch activePlayerDialogs, so syncPlayerDialogs and
     * closeAllPlayerDialogs never close these dialogs.
     */
    public void showWaitingDialog(PlayerConfigurationConnection connection, Dialog dialog) {
        if (!isConnectionActive(connection)) return;
        connection.getAudience().showDialog(dialog);
    }

    public void closeWaitingDialog(PlayerConfigurationConnection connection) {
        if (!isConnectionActive(connection)) return;
        closeDialogCompat(connection.getAudience());
    }

    public void showWaitingDialog(Player player, Dialog dialog) {
        if (!player.isOnline()) return;
        player.showDialog(dialog);
        // Adding the same UUID again leaves the set unchanged, so repeated shows keep one entry.
        activePlayerDialogs.add(player.getUniqueId());
    }

    /**
     * Resends the dialog to every online player in the map on each call, then closes and untracks
     * tracked players missing from it. Example: tracked {A, B} and map {A, C} show A and C, and
     * tracking grows to {A, B, C}. toClose is then {B}, so B is untracked and closed if online.
     * Offline players in the map are skipped and left out of lockedIds, so a tracked offline
     * player is untracked too.
     */
    public void syncPlayerDialogs(Map<Player, Dialog> lockedPlayerDialogs) {
        Set<UUID> lockedIds = new HashSet<>(lockedPlayerDialogs.size());
        for (Map.Entry<Player, Dialog> entry : lockedPlayerDialogs.entrySet()) {
            Player player = entry.getKey();
            if (!player.isOnline()) {
                continue;
            }
            lockedIds.add(player.getUniqueId());
            showWaitingDialog(player, entry.getValue());
        }

        // Works on a copy because activePlayerDialogs is changed inside the loop below.
        Set<UUID> toClose = new HashSet<>(activePlayerDialogs);
        toClose.removeAll(lockedIds);

        for (UUID uuid : toClose) {
            activePlayerDialogs.remove(uuid);
            Player player = Bukkit.getPlayer(uuid);
            // Players who have gone offline are only untracked. Nothing is sent to them.
            if (player != null && player.isOnline()) {
                closeDialogCompat(player);
            }
        }
    }

    public void closeAllPlayerDialogs() {
        // Iterates a snapshot, then clears everything, so offline players are dropped without a
        // close call.
        for (UUID uuid : Set.copyOf(activePlayerDialogs)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                closeDialogCompat(player);
            }
        }
        activePlayerDialogs.clear();
    }

    /**
     * Forgets the player without sending a close, so later syncs will not try to close that
     * dialog.
     */
    public void untrackPlayer(UUID playerId) {
        activePlayerDialogs.remove(playerId);
    }
}
