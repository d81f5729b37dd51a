// Stand-in for the game's Options: the volume slider of each sound source, all at 100% to begin.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public final class Options {
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(source, volume);
    }

    /** getSoundSourceVolume */
    public float m_92147_(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }
}
