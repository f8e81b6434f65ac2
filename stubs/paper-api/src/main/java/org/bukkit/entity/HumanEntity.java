// Stand-in for the Paper API: a human.
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
}
