// Stand-in for the game's MusicManager: the vanilla music track that is playing, if any.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public final class MusicManager {
    private SoundInstance playing;

    void startPlaying(SoundInstance music) {
        playing = music;
    }

    public SoundInstance playing() {
        return playing;
    }

    public void stopPlaying() {
        playing = null;
    }
}
