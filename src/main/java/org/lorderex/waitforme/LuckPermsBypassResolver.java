/*
 * Looks up one permission for a UUID in LuckPerms by loading the user, waiting up to five seconds,
 * and mapping LuckPerms' tristate onto TristateResult. A missing user, timeout, interrupt or any
 * other exception produces UNDEFINED and a warning, so the caller falls back to its own default.
 */
package org.lorderex.waitforme;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.util.Tristate;

import org.lorderex.waitforme.PermissionService.AsyncPermissionBackend;
import org.lorderex.waitforme.PermissionService.TristateResult;

final class LuckPermsBypassResolver implements AsyncPermissionBackend {

    private static final long LOAD_TIMEOUT_SECONDS = 5;

    private final Logger logger;

    LuckPermsBypassResolver(Logger logger) {
        this.logger = logger;
    }

    @Override
    public TristateResult checkPermission(UUID uuid, String permission) {
        try {
            LuckPerms luckPerms = LuckPermsProvider.get();
            // get blocks the calling thread for up to LOAD_TIMEOUT_SECONDS. A timeout throws
            // TimeoutException, which the general catch below handles.
            User user = luckPerms.getUserManager()
                    .loadUser(uuid)
                    .get(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            if (user == null) {
                return TristateResult.UNDEFINED;
            }

            Tristate tristate = user.getCachedData()
                    .getPermissionData()
                    .checkPermission(permission);

            return switch (tristate) {
                case TRUE -> TristateResult.TRUE;
                case FALSE -> TristateResult.FALSE;
                case UNDEFINED -> TristateResult.UNDEFINED;
            };
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get cleared, so code further up the thread still
            // sees the interrupt.
            Thread.currentThread().interrupt();
            logger.warning("Interrupted while loading LuckPerms user " + uuid + " for bypass check.");
            return TristateResult.UNDEFINED;
        } catch (Exception ex) {
            logger.warning("Failed to query LuckPerms permission for " + uuid + ": " + ex.getMessage());
            return TristateResult.UNDEFINED;
        }
    }
}
