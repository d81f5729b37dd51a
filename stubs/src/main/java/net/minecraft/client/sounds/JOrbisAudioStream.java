// Stand-in for the game's OGG reader under its later name (Fabric files): the same decoding as
// OggAudioStream.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.OggAudioStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public final class JOrbisAudioStream extends OggAudioStream {
    public JOrbisAudioStream(InputStream input) throws IOException {
        super(input);
    }

    public AudioFormat getFormat() {
        return m_6206_();
    }

    public ByteBuffer read(int size) {
        return m_7118_(size);
    }
}
