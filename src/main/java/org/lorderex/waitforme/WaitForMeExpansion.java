/*
 * Registers placeholders under the waitforme identifier: current, required, state and players, all
 * read from WaitManager and the same for every viewer. Lookup ignores case, and any unknown name
 * returns null so PlaceholderAPI treats it as not handled. persist keeps the expansion registered
 * when PlaceholderAPI reloads.
 */
package org.lorderex.waitforme;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WaitForMeExpansion extends PlaceholderExpansion {

    private final WaitForMe plugin;
    private final WaitManager waitManager;

    public WaitForMeExpansion(WaitForMe plugin, WaitManager waitManager) {
        this.plugin = plugin;
        this.waitManager = waitManager;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "waitforme";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getPluginMeta().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        return switch (params.toLowerCase(Locale.ROOT)) {
            // Passes null to getActivePlayerCount because the placeholder value does not depend on
            // the requesting player.
            case "current" -> String.valueOf(waitManager.getActivePlayerCount(null));
            case "required" -> String.valueOf(waitManager.getMinPlayers());
            case "state" -> waitManager.getState().name();
            case "players" -> waitManager.getWaitingPlayersText();
            default -> null;
        };
    }
}
