/*
 * Decides whether a player holds the bypass permission. hasBypass asks an online Player directly.
 * hasBypassAsync works from a bare UUID, asking LuckPerms first when it was enabled at
 * construction and otherwise using the permission's registered default. Both the backend choice
 * and the default are fixed when the object is built.
 */
package org.lorderex.waitforme;

import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public final class PermissionService {

    enum TristateResult { TRUE, FALSE, UNDEFINED }

    @FunctionalInterface
    interface AsyncPermissionBackend {
        TristateResult checkPermission(UUID uuid, String permission);
    }

    private final AsyncPermissionBackend luckPermsBackend;
    private final PermissionDefault bypassDefault;

    public PermissionService(Logger logger) {
        Permission perm = Bukkit.getPluginManager().getPermission(WaitManager.PERMISSION_BYPASS);
        // If the bypass permission is not registered, the default becomes FALSE, so UUID checks
        // deny unless LuckPerms grants it.
        this.bypassDefault = perm != null ? perm.getDefault() : PermissionDefault.FALSE;

        // Checked only here, so LuckPerms enabled after construction is never used by this
        // instance.
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            this.luckPermsBackend = new LuckPermsBypassResolver(logger);
            logger.info("Hooked into LuckPerms for Configuration Phase bypass permission checks.");
        } else {
            this.luckPermsBackend = null;
        }
    }

    public boolean isLuckPermsHooked() {
        return luckPermsBackend != null;
    }

    public boolean hasBypass(Player player) {
        return player.hasPermission(WaitManager.PERMISSION_BYPASS);
    }

    /**
     * A definite TRUE or FALSE from LuckPerms wins. UNDEFINED, or having no backend, falls back to
     * the registered default. A null UUID is always denied.
     */
    public boolean hasBypassAsync(UUID uuid) {
        if (uuid == null) return false;

        if (luckPermsBackend != null) {
            TristateResult result = luckPermsBackend.checkPermission(uuid, WaitManager.PERMISSION_BYPASS);
            if (result == TristateResult.TRUE) return true;
            if (result == TristateResult.FALSE) return false;
        }

        return evaluateDefaultBypass(uuid);
    }

    private boolean evaluateDefaultBypass(UUID uuid) {
        return switch (bypassDefault) {
            case TRUE -> true;
            case FALSE -> false;
            // OP and NOT_OP read the stored operator flag of the offline player, so no online
            // Player is needed.
            case OP -> Bukkit.getOfflinePlayer(uuid).isOp();
            case NOT_OP -> !Bukkit.getOfflinePlayer(uuid).isOp();
        };
    }
}
