// Stand-in for the Paper API: a mob and what it targets.
package org.bukkit.entity;

import org.jetbrains.annotations.Nullable;

public interface Mob extends LivingEntity {

    @Nullable LivingEntity getTarget();

    void setTarget(@Nullable LivingEntity target);
}
