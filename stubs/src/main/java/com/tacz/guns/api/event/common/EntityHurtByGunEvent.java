// Stand-in for the gun mod's EntityHurtByGunEvent: a bullet hurts an entity.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public final class EntityHurtByGunEvent extends Event {
    private final Entity hurtEntity;
    private final LivingEntity attacker;

    public EntityHurtByGunEvent(Entity hurtEntity, LivingEntity attacker) {
        this.hurtEntity = hurtEntity;
        this.attacker = attacker;
    }

    public Entity getHurtEntity() {
        return hurtEntity;
    }

    public LivingEntity getAttacker() {
        return attacker;
    }
}
