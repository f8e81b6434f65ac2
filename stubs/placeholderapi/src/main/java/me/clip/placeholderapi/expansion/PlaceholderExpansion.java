// Stand-in for PlaceholderAPI: an expansion that answers %identifier_params%.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlaceholderExpansion {

    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    public boolean persist() {
        return false;
    }

    /**
     * Always null here, whereas PlaceholderAPI's default falls back to onPlaceholderRequest.
     */
    public @Nullable String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
