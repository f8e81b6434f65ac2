// Stand-in for the Paper API: an entity that lives.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
