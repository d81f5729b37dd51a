// Stand-in for the game's SoundManager: play, with the points that mixins reach.
package net.minecraft.client.sounds;

import net.fabricmc.loader.impl.MixinInjector;
import net.minecraft.client.resources.sounds.SoundInstance;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin hooks run here through explicit HEAD and TAIL calls, where the game's class receives them
 * by bytecode weaving.
 */
public final class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public SoundEngine.PlayResult play(SoundInstance sound) {
        CallbackInfoReturnable<SoundEngine.PlayResult> callback = new CallbackInfoReturnable<>("play", true);
        MixinInjector.inject(this, "play", "HEAD", callback, sound);
        if (callback.isCancelled()) {
            return callback.getReturnValue();
        }
        SoundEngine.PlayResult result = soundEngine.play(sound);
        MixinInjector.inject(this, "play", "TAIL", callback, sound);
        return callback.isCancelled() ? callback.getReturnValue() : result;
    }
}
