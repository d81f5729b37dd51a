/*
 * A JLayer JavaSound output device that scales each block of PCM samples by a gain. The gain
 * combines a fade-in, an optional fade-out and a base volume. The fade-in clock starts when the
 * device is constructed, and requestFadeOut() starts a second clock. The volatile fields let
 * another thread pause the device, change its volume or start the fade-out while the decoder
 * thread writes.
 */
package com.miradex.automusic;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.JavaSoundAudioDevice;

final class FadingJavaSoundAudioDevice extends JavaSoundAudioDevice {
    private final long startedAt = System.nanoTime();
    private final float fadeInSeconds;
    private final float fadeOutSeconds;
    private volatile float baseVolume = 1f;
    private volatile long fadeOutStartedAt = -1L;
    private volatile boolean paused;

    FadingJavaSoundAudioDevice(float fadeInSeconds, float fadeOutSeconds) {
        this.fadeInSeconds = fadeInSeconds;
        this.fadeOutSeconds = fadeOutSeconds;
    }

    void setBaseVolume(float volume) {
        this.baseVolume = Math.max(0f, Math.min(1f, volume));
    }

    void requestFadeOut() {
        this.fadeOutStartedAt = System.nanoTime();
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void open(AudioFormat format) throws JavaLayerException {
        super.open(format);
    }

    @Override
    protected void writeImpl(short[] samples, int offset, int length) throws JavaLayerException {
        // Pausing blocks the writing thread in 20 ms sleeps. An interrupt restores the flag and
        // drops this block.
        while (this.paused) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Example: with a 2 s fade-in, 0.5 s after construction the fade is 0.25, and from 2 s on
        // it is 1.
        float fade = this.fadeInSeconds <= 0f ? 1f : Math.min(1f, ((System.nanoTime() - this.startedAt) / 1_000_000_000f) / this.fadeInSeconds);
        long fadeOutStarted = this.fadeOutStartedAt;
        if (fadeOutStarted >= 0L && this.fadeOutSeconds > 0f) {
            float progress = ((System.nanoTime() - fadeOutStarted) / 1_000_000_000f) / this.fadeOutSeconds;
            // Example: with a 3 s fade-out, 1.5 s after the request the fade halves; after 3 s it
            // stays 0, so output is silent while writes continue.
            fade *= Math.max(0f, 1f - progress);
        }
        float gain = fade * this.baseVolume;
        // Near-unity gain passes the samples through without copying them.
        if (gain >= 0.999f) {
            super.writeImpl(samples, offset, length);
            return;
        }

        short[] adjusted = new short[length];
        for (int i = 0; i < length; i++) {
            // Rounds each scaled sample and clamps it to the 16-bit range.
            adjusted[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[offset + i] * gain)));
        }
        super.writeImpl(adjusted, 0, adjusted.length);
    }
}
