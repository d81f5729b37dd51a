/*
 * Plays one local audio file on a low-priority daemon thread, reopening the file after each pass
 * while loop is set and no stop has been requested. Files ending in .ogg go through OggAudioStream
 * into a Java Sound SourceDataLine whose master gain is ramped for the fade-in. Every other file
 * is handed to a JLayer Player that drives a FadingJavaSoundAudioDevice. Other threads reach the
 * running track through the volatile activeDevice, activePlayer and activeLine fields, which stay
 * null until playback opens them. stopping is the flag every loop checks; stop, stopImmediately or
 * an MP3 decode error sets it.
 */
package com.miradex.automusic;

import com.mojang.blaze3d.audio.OggAudioStream;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.player.Player;

final class LocalMusicPlayer implements AutoMusicPlayer {
    /** 单曲（OGG）播放时长上限。 */
    private static final long MAX_PLAY_NANOS = TimeUnit.MINUTES.toNanos(30L);

    private final Path file;
    private final float fadeInSeconds;
    private final float fadeOutSeconds;
    private final boolean loop;
    /**
     * Nothing resets this, so once a stop has been requested every later pass ends at once.
     */
    private volatile boolean stopping;
    /**
     * Kept within 0..1 by setBaseVolume, applied to each new MP3 device, and used for every OGG
     * chunk's gain.
     */
    private volatile float baseVolume = 1.0F;
    private volatile Player activePlayer;
    private volatile FadingJavaSoundAudioDevice activeDevice;
    private volatile SourceDataLine activeLine;
    private Thread thread;

    LocalMusicPlayer(Path file, float fadeInSeconds, float fadeOutSeconds, boolean loop) {
        this.file = file;
        this.fadeInSeconds = fadeInSeconds;
        this.fadeOutSeconds = fadeOutSeconds;
        this.loop = loop;
    }

    @Override
    public void start() {
        this.thread = new Thread(this::run, "auto-music-forge-player");
        this.thread.setDaemon(true);
        this.thread.setPriority(Thread.MIN_PRIORITY);
        this.thread.start();
    }

    @Override
    public void stop() {
        // Repeat calls are ignored, so only one fade timer thread is started.
        if (this.stopping) {
            return;
        }
        this.stopping = true;
        // Only the MP3 path has a device. For OGG, setting stopping alone ends the write loop
        // after its current chunk.
        if (this.activeDevice != null) {
            this.activeDevice.requestFadeOut();
        }

        // The timer gives the device fadeOutSeconds to fade, then closes the player and line
        // whether or not the track has already ended; a fadeOutSeconds of 0 closes them at once.
        Thread fadeStopper = new Thread(() -> {
            try {
                Thread.sleep((long) (this.fadeOutSeconds * 1000.0F));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            stopImmediately();
        }, "auto-music-forge-fade-stop");
        fadeStopper.setDaemon(true);
        fadeStopper.setPriority(Thread.MIN_PRIORITY);
        fadeStopper.start();
    }

    @Override
    public void stopImmediately() {
        this.stopping = true;
        if (this.activePlayer != null) {
            try {
                this.activePlayer.close();
            } catch (Exception ignored) {
            }
        }
        if (this.activeLine != null) {
            try {
                this.activeLine.stop();
            } catch (Exception ignored) {
            }
            try {
                this.activeLine.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void setBaseVolume(float volume) {
        // Clamps the value, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.baseVolume = Math.max(0.0F, Math.min(1.0F, volume));
        if (this.activeDevice != null) {
            this.activeDevice.setBaseVolume(this.baseVolume);
        }
    }

    @Override
    public void setPaused(boolean paused) {
        // With neither a device nor a line open, the pause request is dropped and not remembered.
        if (this.activeDevice != null) {
            this.activeDevice.setPaused(paused);
        }
        if (this.activeLine != null) {
            if (paused) {
                this.activeLine.stop();
            } else {
                this.activeLine.start();
            }
        }
    }

    @Override
    public boolean isAlive() {
        return this.thread != null && this.thread.isAlive();
    }

    private void run() {
        try {
            do {
                try (InputStream input = Files.newInputStream(this.file)) {
                    // The extension is matched case-insensitively, so .OGG counts too. Any other
                    // name, not just .mp3, goes to the MP3 decoder.
                    if (this.file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg")) {
                        playOgg(input);
                    } else {
                        playMp3(input);
                    }
                }
            } while (this.loop && !this.stopping);
        } catch (Exception exception) {
            // Exceptions that arrive after a stop request are not logged.
            if (!this.stopping) {
                AutoMusicForge.LOGGER.warn("Unable to play local music {}", this.file, exception);
            }
        } finally {
            // activeLine is cleared by playOgg itself.
            this.activePlayer = null;
            this.activeDevice = null;
        }
    }

    private void playMp3(InputStream input) throws Exception {
        FadingJavaSoundAudioDevice device = new FadingJavaSoundAudioDevice(this.fadeInSeconds, this.fadeOutSeconds);
        device.setBaseVolume(this.baseVolume);
        this.activeDevice = device;
        Player player = new Player(input, device);
        this.activePlayer = player;

        /* 每次只解码并播放一个 MP3 帧，以便及时响应停止请求；
         * 解码出错时记录日志并结束当前曲目。
         */
        while (!this.stopping && !player.isComplete()) {
            try {
                player.play(1);
            } catch (Exception exception) {
                if (!this.stopping) {
                    AutoMusicForge.LOGGER.warn("MP3 decode error, stopping track: {}", this.file, exception);
                }
                // Stopping also ends a loop, which would otherwise reopen the file and fail again.
                this.stopping = true;
                break;
            }
        }
    }

    private void playOgg(InputStream input) throws Exception {
        // The line is opened in the stream's own format, and try-with-resources closes both stream
        // and line even when a write fails.
        try (OggAudioStream stream = new OggAudioStream(input); SourceDataLine line = openLine(stream.m_6206_())) {
            this.activeLine = line;
            // started serves as both the fade-in origin and the start of the 30-minute limit, and
            // it is reset on each loop pass.
            long started = System.nanoTime();
            while (!this.stopping) {
                if (System.nanoTime() - started > MAX_PLAY_NANOS) {
                    AutoMusicForge.LOGGER.warn("OGG track exceeded max play time, stopping: {}", this.file);
                    break;
                }
                // Reads up to 32768 bytes; an empty buffer means the stream has ended.
                ByteBuffer bytes = stream.m_7118_(32768);
                if (!bytes.hasRemaining()) {
                    break;
                }
                byte[] chunk = new byte[bytes.remaining()];
                bytes.get(chunk);
                // Gain is set once per chunk, so the fade-in rises in chunk-sized steps.
                setGain(line, fadeInGain(started));
                line.write(chunk, 0, chunk.length);
            }
            // drain lets the written audio finish playing before the line is closed.
            line.drain();
            line.close();
        } finally {
            this.activeLine = null;
        }
    }

    private float fadeInGain(long started) {
        if (this.fadeInSeconds <= 0.0F) {
            return this.baseVolume;
        }
        // With a 2 s fade-in, 1 s elapsed and baseVolume 0.8, progress is 0.5 and the gain is 0.4;
        // from 2 s on, the gain stays at 0.8.
        float progress = (System.nanoTime() - started) / 1_000_000_000.0F / this.fadeInSeconds;
        return this.baseVolume * Math.min(1.0F, progress);
    }

    private static SourceDataLine openLine(AudioFormat format) throws Exception {
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
        line.open(format);
        line.start();
        return line;
    }

    private static void setGain(SourceDataLine line, float gain) {
        if (!line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            return;
        }
        FloatControl control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
        // The linear gain is turned into decibels as 20 * log10. A gain of 0.5 gives about -6.02
        // dB, and the 0.0001 floor gives -80 dB instead of the negative infinity of log10(0). The
        // result is then kept within the control's own range.
        float clamped = Math.max(0.0001F, Math.min(1.0F, gain));
        control.setValue(Math.max(control.getMinimum(), Math.min(control.getMaximum(), 20.0F * (float) Math.log10(clamped))));
    }
}
