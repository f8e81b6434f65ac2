// Stand-in for the Paper API: who holds a permission that nobody set explicitly.
package org.bukkit.permissions;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    // plugin.yml spells these "op", "not op", "true" and so on.
    public static @Nullable PermissionDefault getByName(@NotNull String name) {
        String normalized = name.toUpperCase(Locale.ROOT).replaceAll("[ -]", "_");
        for (PermissionDefault value : values()) {
            if (value.name().equals(normalized)) {
                return value;
            }
        }
        return null;
    }
}
