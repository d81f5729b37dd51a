// Stand-in for the game's Mob (both name sets): a living entity that may target another.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType type, Level level, double x, double y, double z, float maxHealth) {
        super(type, level, x, y, z, maxHealth);
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public LivingEntity m_5448_() {
        return getTarget();
    }
}
