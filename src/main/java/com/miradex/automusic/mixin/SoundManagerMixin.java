/*
 * Checks each sound the client's sound manager is asked to play and, while the weather director
 * requests it, blocks the two fire-extinguish sounds before they start.
 */
package com.miradex.automusic.mixin;

import com.miradex.automusic.WeatherDirector;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundManager.class)
public final class SoundManagerMixin {

    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void autoMusic$suppressForcedRainExtinguish(
            final SoundInstance sound,
            final CallbackInfoReturnable<SoundEngine.PlayResult> callbackInfo
    ) {
        // With suppression off, the callback is left untouched and every sound plays normally.
        if (!WeatherDirector.shouldSuppressForcedRainExtinguishSound()) {
            return;
        }
        if (SoundEvents.GENERIC_EXTINGUISH_FIRE.location().equals(sound.getIdentifier())
                || SoundEvents.FIRE_EXTINGUISH.location().equals(sound.getIdentifier())) {
            // On a cancellable HEAD injection, setting a return value ends play before its body
            // runs, and callers receive NOT_STARTED.
            callbackInfo.setReturnValue(SoundEngine.PlayResult.NOT_STARTED);
        }
    }
}
