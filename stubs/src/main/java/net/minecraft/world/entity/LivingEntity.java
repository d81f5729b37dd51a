// Stand-in for the game's LivingEntity (both name sets): health, and the hurt animation that counts
// down one a tick.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public class LivingEntity extends Entity {
    public int hurtTime;
    public int hurtDuration;
    private final float maxHealth;
    private float health;
    private LivingEntity lastHurtByMob;

    public LivingEntity(EntityType type, Level level, double x, double y, double z, float maxHealth) {
        super(type, level, x, y, z);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    /**
     * Takes damage as the game does: Forge's LivingDamageEvent first, then the health drops, the
     * hurt animation starts, and a living attacker is remembered.
     */
    public void hurt(DamageSource source, float damage) {
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(this, source));
        health = Math.max(0.0F, health - damage);
        hurtTime = hurtDuration = 10;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
        }
    }

    public float getHealth() {
        return health;
    }

    public float m_21223_() {
        return getHealth();
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public float m_21233_() {
        return getMaxHealth();
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean m_21224_() {
        return isDeadOrDying();
    }

    @Override
    public boolean isAlive() {
        return !isDeadOrDying();
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    @Override
    public void tick() {
        if (hurtTime > 0) {
            hurtTime--;
        }
    }
}
