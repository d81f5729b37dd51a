// Stand-in for the game's OGG reader (Forge names). It decodes for real by handing the file to
// LWJGL's stb_vorbis, and gives 16-bit little-endian PCM in the file's channels and rate.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class OggAudioStream implements AutoCloseable {
    private final ByteBuffer encoded;
    private final long decoder;
    private final int channels;
    private final AudioFormat format;

    public OggAudioStream(InputStream input) throws IOException {
        byte[] bytes = input.readAllBytes();
        encoded = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var error = stack.mallocInt(1);
            decoder = STBVorbis.stb_vorbis_open_memory(encoded, error, null);
            if (decoder == 0L) {
                MemoryUtil.memFree(encoded);
                throw new IOException("Unable to read OGG audio, stb_vorbis error " + error.get(0));
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(decoder, info);
            channels = info.channels();
            format = new AudioFormat(info.sample_rate(), 16, channels, true, false);
        }
    }

    /** getFormat */
    public AudioFormat m_6206_() {
        return format;
    }

    /** read: up to size bytes of whole sample frames; an empty buffer at the end of the stream. */
    public ByteBuffer m_7118_(int size) {
        int frames = Math.max(1, size / (2 * channels));
        ShortBuffer samples = MemoryUtil.memAllocShort(frames * channels);
        try {
            int decoded = STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, channels, samples);
            ByteBuffer bytes = ByteBuffer.allocate(decoded * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(samples.limit(decoded * channels));
            return bytes;
        } finally {
            MemoryUtil.memFree(samples);
        }
    }

    @Override
    public void close() {
        STBVorbis.stb_vorbis_close(decoder);
        MemoryUtil.memFree(encoded);
    }
}
