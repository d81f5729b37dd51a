// Stand-in for the game's SoundInstance (both name sets): a sound to play and its source.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public final class SoundInstance {
    private final Identifier identifier;
    private final SoundSource source;

    public SoundInstance(Identifier identifier, SoundSource source) {
        this.identifier = identifier;
        this.source = source;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public SoundSource getSource() {
        return source;
    }

    public SoundSource m_8070_() {
        return getSource();
    }
}
