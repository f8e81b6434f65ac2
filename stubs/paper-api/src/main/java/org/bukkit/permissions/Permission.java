// Stand-in for the Paper API: a registered permission and its default.
package org.bukkit.permissions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Permission {

    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final PermissionDefault defaultValue;

    /**
     * Name and description are dropped; Bukkit's Permission keeps and returns both.
     */
    public Permission(@NotNull String name, @Nullable String description, @Nullable PermissionDefault defaultValue) {
        this.defaultValue = defaultValue != null ? defaultValue : DEFAULT_PERMISSION;
    }

    public @NotNull PermissionDefault getDefault() {
        return defaultValue;
    }
}
