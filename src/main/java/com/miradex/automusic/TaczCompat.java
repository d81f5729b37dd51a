/*
 * Hooks the TACZ mod's gun events, when that mod is loaded, and turns them into combat signals for
 * ForgeMusicDirector. initialize checks the mod list, then registerGunEvents looks up three event
 * classes and their getters by name and registers one listener per class on the Forge event bus.
 * Each listener drops events whose logical side is not client, reads entities through invoke, and
 * compares them with the local player. A shot, hit or kill by the player records an attack, and a
 * hit on the player records damage from its attacker.
 */
package com.miradex.automusic;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

final class TaczCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD_ID = "tacz";

    private TaczCompat() {
    }

    /**
     * Returns early when TACZ is absent, so no reflective lookup runs. Throwable is caught so that
     * a missing class or method, or a bus error, is logged as a warning instead of propagating to
     * the caller.
     */
    static void initialize() {
        if (!ModList.get().isLoaded(MOD_ID)) {
            return;
        }

        try {
            registerGunEvents();
            LOGGER.info("Auto Music: TACZ detected, gun combat detection enabled");
        } catch (Throwable throwable) {
            LOGGER.warn("Auto Music: failed to hook TACZ gun events", throwable);
        }
    }

    // TACZ is an optional dependency, so its event classes are resolved by reflection.
    private static void registerGunEvents() throws Throwable {
        // All classes and getters are resolved before any listener is added, so a missing name
        // aborts before any handler is registered.
        Class<?> shootEventClass = Class.forName("com.tacz.guns.api.event.common.GunShootEvent");
        Class<?> hurtEventClass = Class.forName("com.tacz.guns.api.event.common.EntityHurtByGunEvent");
        Class<?> killEventClass = Class.forName("com.tacz.guns.api.event.common.EntityKillByGunEvent");

        Method getShooter = shootEventClass.getMethod("getShooter");
        Method getHurtEntity = hurtEventClass.getMethod("getHurtEntity");
        Method getAttacker = hurtEventClass.getMethod("getAttacker");
        Method getKilledEntity = killEventClass.getMethod("getKilledEntity");
        Method getKillAttacker = killEventClass.getMethod("getAttacker");

        addListener(shootEventClass, event -> {
            if (!isClientSide(event)) {
                return;
            }
            // A failed invoke yields null, which isLocalPlayer rejects. A shot carries no target,
            // so recordAttack gets null.
            LivingEntity shooter = (LivingEntity) invoke(getShooter, event);
            if (isLocalPlayer(shooter)) {
                ForgeMusicDirector.recordAttack(null);
            }
        });

        addListener(hurtEventClass, event -> {
            if (!isClientSide(event)) {
                return;
            }
            Entity victim = (Entity) invoke(getHurtEntity, event);
            LivingEntity attacker = (LivingEntity) invoke(getAttacker, event);
            // Damage to the player is checked first, and the attacker is passed on even when it is
            // null.
            if (isLocalPlayer(victim)) {
                ForgeMusicDirector.recordDamage(attacker);
            } else if (isLocalPlayer(attacker) && victim instanceof LivingEntity living) {
                ForgeMusicDirector.recordAttack(living);
            }
        });

        addListener(killEventClass, event -> {
            if (!isClientSide(event)) {
                return;
            }
            LivingEntity killed = (LivingEntity) invoke(getKilledEntity, event);
            LivingEntity attacker = (LivingEntity) invoke(getKillAttacker, event);
            if (isLocalPlayer(attacker) && killed != null) {
                ForgeMusicDirector.recordAttack(killed);
            }
        });
    }

    /**
     * Both getLogicalSide and isClient are looked up on the runtime class. Any exception,
     * including a null side, counts as client, so the handler still runs.
     */
    private static boolean isClientSide(Object event) {
        try {
            Method getLogicalSide = event.getClass().getMethod("getLogicalSide");
            Object side = getLogicalSide.invoke(event);
            return (Boolean) side.getClass().getMethod("isClient").invoke(side);
        } catch (Throwable throwable) {
            return true;
        }
    }

    private static boolean isLocalPlayer(Entity entity) {
        if (entity == null) {
            return false;
        }
        // Matches by entity id rather than identity; false while there is no local player.
        Minecraft client = Minecraft.m_91087_();
        return client.f_91074_ != null && entity.m_19879_() == client.f_91074_.m_19879_();
    }

    private static Object invoke(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * The bus's addListener is called reflectively with priority, receiveCancelled, event type and
     * consumer, so a Class<?> and a Consumer<Object> can be passed without generic typing. With
     * false, cancelled events are not delivered.
     */
    private static void addListener(Class<?> eventClass, java.util.function.Consumer<Object> handler) throws Throwable {
        Object bus = MinecraftForge.EVENT_BUS;
        Method addListener = bus.getClass().getMethod("addListener", EventPriority.class, boolean.class, Class.class, java.util.function.Consumer.class);
        addListener.invoke(bus, EventPriority.NORMAL, false, eventClass, handler);
    }
}
