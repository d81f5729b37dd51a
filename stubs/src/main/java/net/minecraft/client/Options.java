// Stand-in for the game's Options: the volume sliders. The host moves none, so each stands at 100%,
// as in new options.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public final class Options {
    /** getSoundSourceVolume */
    public float m_92147_(SoundSource source) {
        return 1.0F;
    }
}
