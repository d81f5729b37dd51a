/*
 * Eases a client-side rain level toward full while enabled and back to zero once disabled,
 * advancing one step per tick call. The static fields hold whether rain is being forced and the
 * current amount. tick updates them and pushes the amount to the level, and the other two methods
 * only read them.
 */
package com.miradex.automusic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class WeatherDirector {
    private static boolean forcingRain;
    private static float rainAmount;

    private WeatherDirector() {
    }

    static void tick(Minecraft client, boolean enabled) {
        ClientLevel level = client.f_91073_;
        if (level == null) {
            // Without a level the state resets, so the next world starts unforced.
            forcingRain = false;
            rainAmount = 0.0F;
            return;
        }

        // Forcing starts only when enabled and it is not already raining.
        if (!forcingRain && enabled && !level.m_46471_()) {
            forcingRain = true;
        }

        if (!forcingRain) {
            return;
        }

        float target = enabled ? 1.0F : 0.0F;
        // Each tick closes 12% of the gap. Rising from 0 toward 1 gives 0.12, then 0.2256, and the
        // snap below 0.01 lets it reach the target exactly.
        rainAmount += (target - rainAmount) * 0.12F;
        if (Math.abs(target - rainAmount) < 0.01F) {
            rainAmount = target;
        }

        level.m_46734_(rainAmount);

        // Forcing ends only after the amount has decayed all the way to 0, which the snap makes
        // reachable.
        if (!enabled && rainAmount <= 0.0F) {
            level.m_46734_(0.0F);
            forcingRain = false;
        }
    }

    public static boolean shouldSuppressForcedRainExtinguishSound() {
        return forcingRain && rainAmount > 0.15F;
    }

    static String debugState() {
        return forcingRain ? String.format("forced %.0f%%", rainAmount * 100.0F) : "natural";
    }
}
