/*
 * Plays one .mp3 or .ogg file on its own daemon thread, optionally looping, with fade-in and
 * fade-out. MP3 is decoded by a JLayer Player writing to a FadingJavaSoundAudioDevice that gets
 * the fade times and base volume. OGG is decoded with JOrbisAudioStream and written in chunks to a
 * Java Sound line whose master gain this class ramps itself. stop, setPaused and setBaseVolume
 * reach the playing audio only through the volatile activeDevice, activePlayer and activeLine
 * fields. The stopping flag ends both the loop and the OGG read loop, and phase plus failure feed
 * status().
 */
package com.miradex.automusic;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.player.Player;

import net.minecraft.client.sounds.JOrbisAudioStream;

final class Mp3AudioPlayer {
    private final Path file;
    private final float fadeInSeconds;
    private final float fadeOutSeconds;
    private final boolean loop;
    /**
     * Never reset, so the first stop call is the only one that acts.
     */
    private volatile boolean stopping;
    private volatile float baseVolume = 1f;
    private volatile SourceDataLine activeLine;
    private volatile Player activePlayer;
    private volatile FadingJavaSoundAudioDevice activeDevice;
    private volatile String phase = "created";
    private volatile String failure = "";
    private volatile boolean stopFadeScheduled;
    /**
     * Null until start runs, which isAlive relies on.
     */
    private Thread thread;

    Mp3AudioPlayer(Path file, float fadeInSeconds, float fadeOutSeconds, boolean loop) {
        this.file = file;
        this.fadeInSeconds = fadeInSeconds;
        this.fadeOutSeconds = fadeOutSeconds;
        this.loop = loop;
    }

    void start() {
        this.thread = new Thread(this::run, "auto-music-player");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    void stop() {
        if (stopping) {
            return;
        }
        stopping = true;
        // The device is asked to fade before the close is scheduled; with no fade-out time the
        // audio is closed at once.
        FadingJavaSoundAudioDevice device = activeDevice;
        if (device != null) {
            device.requestFadeOut();
        }
        if (fadeOutSeconds <= 0f) {
            stopImmediately();
            return;
        }
        if (stopFadeScheduled) {
            return;
        }
        stopFadeScheduled = true;
        // Close the audio once the fade-out has had time to finish.
        Thread fadeStopper = new Thread(() -> {
            try {
                // For example a 1.5 s fade-out sleeps 1500 ms; an interrupt cuts the wait short
                // and closes the audio right away.
                Thread.sleep((long) (fadeOutSeconds * 1000f));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            closeAudio();
        }, "auto-music-fade-stop");
        fadeStopper.setDaemon(true);
        fadeStopper.start();
    }

    void stopImmediately() {
        stopping = true;
        closeAudio();
    }

    void setPaused(boolean paused) {
        // An MP3 playback sets only the device and an OGG playback sets only the line, so this
        // reaches whichever one is active.
        FadingJavaSoundAudioDevice device = activeDevice;
        if (device != null) {
            device.setPaused(paused);
        }
        SourceDataLine line = activeLine;
        if (line != null) {
            if (paused) {
                line.stop();
            } else {
                line.start();
            }
        }
    }

    private void closeAudio() {
        FadingJavaSoundAudioDevice device = activeDevice;
        if (device != null) {
            device.setPaused(false);
        }
        Player currentPlayer = activePlayer;
        if (currentPlayer != null) {
            currentPlayer.close();
        }
        SourceDataLine line = activeLine;
        if (line != null) {
            line.stop();
            line.close();
        }
    }

    boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    String status() {
        // For example "failed:IllegalArgumentException" after a failed validation, or just
        // "completed".
        return phase + (failure.isBlank() ? "" : ":" + failure);
    }

    void setBaseVolume(float volume) {
        // Clamped to 0..1; OGG playback picks up the new value on its next setGain call, because
        // setGain reads baseVolume.
        this.baseVolume = Math.max(0f, Math.min(1f, volume));
        FadingJavaSoundAudioDevice device = activeDevice;
        if (device != null) {
            device.setBaseVolume(this.baseVolume);
        }
    }

    private void run() {
        // A missing file sets phase to "missing" and ends the thread without throwing.
        if (!Files.isRegularFile(file)) {
            phase = "missing";
            AutoMusic.LOGGER.warn("Music file not found: {}", file);
            return;
        }
        try {
            // Only .mp3 names are validated; any name not ending in .ogg is played as MP3.
            if (file.getFileName().toString().toLowerCase().endsWith(".mp3")) {
                validateMp3Container();
            }
            phase = "opening";
            // Each pass opens a fresh stream from the start of the file; an exception leaves the
            // loop and lands in the catch.
            do {
                try (InputStream input = Files.newInputStream(file)) {
                    if (file.getFileName().toString().toLowerCase().endsWith(".ogg")) {
                        playOgg(input);
                    } else {
                        playMp3(input);
                    }
                }
            } while (loop && !stopping);
            phase = stopping ? "stopped" : "completed";
        } catch (Exception exception) {
            phase = "failed";
            failure = exception.getClass().getSimpleName();
            // Failures after stop was requested are still recorded in phase and failure but are
            // not logged.
            if (!stopping) {
                AutoMusic.LOGGER.warn("Unable to play music {}", file, exception);
            }
        } finally {
            // Clearing the line stops setPaused and closeAudio from touching a line that playOgg
            // has already closed.
            activeLine = null;
        }
    }

    private void playMp3(InputStream input) throws Exception {
        AutoMusic.LOGGER.info("Opening MP3 audio device for {}", file.getFileName());
        FadingJavaSoundAudioDevice device = new FadingJavaSoundAudioDevice(fadeInSeconds, fadeOutSeconds);
        device.setBaseVolume(baseVolume);
        activeDevice = device;
        // play blocks until the stream ends or the player is closed; if it throws, activePlayer
        // and activeDevice keep their last values.
        Player current = new Player(input, device);
        activePlayer = current;
        current.play();
        AutoMusic.LOGGER.info("MP3 player completed {}", file.getFileName());
        activePlayer = null;
        activeDevice = null;
    }

    // Looks for an MPEG frame sync in the first megabyte of the file.
    private void validateMp3Container() throws Exception {
        // The whole file is read, but at most 1 MiB of positions is scanned for 0xFF followed by a
        // byte with its top three bits set; limit is at most length - 1, so header[i + 1] stays in
        // bounds, and an empty or one-byte file throws.
        byte[] header = Files.readAllBytes(file);
        int limit = Math.min(header.length - 1, 1024 * 1024);
        for (int i = 0; i < limit; i++) {
            if ((header[i] & 0xFF) == 0xFF && (header[i + 1] & 0xE0) == 0xE0) {
                return;
            }
        }
        throw new IllegalArgumentException("File extension is .mp3 but no MPEG audio frame was found; convert AAC/M4A to MP3 or OGG");
    }

    private void playOgg(InputStream input) throws Exception {
        try (JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
            AudioFormat format = stream.getFormat();
            SourceDataLine line = openLine(format);
            activeLine = line;
            long started = System.nanoTime();
            try {
                // stopping is checked only between chunks, so a stop takes effect after the
                // current write returns.
                while (!stopping) {
                    // An empty buffer marks the end of the stream.
                    ByteBuffer bytes = stream.read(32768);
                    if (!bytes.hasRemaining()) {
                        break;
                    }
                    byte[] chunk = new byte[bytes.remaining()];
                    bytes.get(chunk);
                    // Gain is recomputed before each chunk: with a 2 s fade-in and 0.5 s elapsed
                    // it is 0.25.
                    setFadeIn(line, started);
                    line.write(chunk, 0, chunk.length);
                }
            } finally {
                finishLine(line);
            }
        }
    }

    private void setFadeIn(SourceDataLine line, long started) {
        if (fadeInSeconds <= 0f) {
            setGain(line, 1f);
            return;
        }
        float progress = ((System.nanoTime() - started) / 1_000_000_000f) / fadeInSeconds;
        setGain(line, Math.min(1f, progress));
    }

    private void finishLine(SourceDataLine line) {
        if (line == null) {
            return;
        }
        if (stopping && fadeOutSeconds > 0f) {
            // Ramps only when stopped on purpose: a 1.5 s fade-out gives 30 steps, so 31 gain
            // values from 1 down to 0, 50 ms apart.
            int steps = Math.max(1, (int) (fadeOutSeconds * 20f));
            for (int i = steps; i >= 0; i--) {
                setGain(line, (float) i / steps);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        line.drain();
        line.close();
    }

    private void setGain(SourceDataLine line, float gain) {
        // On lines without master gain, fades and volume changes have no effect.
        if (!line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            return;
        }
        FloatControl control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
        // Converted to decibels as 20 * log10: 0.5 gives about -6 dB, and the 0.0001 floor gives
        // -80 dB instead of the negative infinity of log10(0). The result is then clamped to the
        // control's range.
        float clamped = Math.max(0.0001f, Math.min(1f, gain * baseVolume));
        control.setValue(Math.max(control.getMinimum(), Math.min(control.getMaximum(), 20f * (float) Math.log10(clamped))));
    }

    private static SourceDataLine openLine(AudioFormat format) throws Exception {
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
        line.open(format);
        // The line is started before any data is written, so playback begins with the first write.
        line.start();
        return line;
    }
}
