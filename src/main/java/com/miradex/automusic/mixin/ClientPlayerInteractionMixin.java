/*
 * Hooks the client's attack handling so that, after each attack call finishes, the music director
 * records that a combat action happened and which entity was targeted.
 */
package com.miradex.automusic.mixin;

import com.miradex.automusic.MusicDirector;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public final class ClientPlayerInteractionMixin {

    /**
     * TAIL injects before the final return, so an early return inside attack would skip this
     * recording.
     */
    @Inject(method = "attack", at = @At("TAIL"))
    private void autoMusic$recordAttack(final Player player, final Entity target, final CallbackInfo callbackInfo) {
        MusicDirector.recordCombatAction();
        MusicDirector.recordCombatTarget(target);
    }
}
