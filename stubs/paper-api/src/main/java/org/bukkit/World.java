// Stand-in for the Paper API: a loaded world, its game rules and its entities.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface World {

    @NotNull UUID getUID();

    @NotNull String getName();

    <T> @Nullable T getGameRuleValue(@NotNull GameRule<T> rule);

    <T> boolean setGameRule(@NotNull GameRule<T> rule, @NotNull T newValue);

    <T extends Entity> @NotNull Collection<T> getEntitiesByClass(@NotNull Class<T> cls);
}
