/*
 * Drives the three music players and the fading Java Sound device with real decoded tracks, then
 * checks what reached the two output files. tracksAndOpenAl copies the MP3 and OGG test tones into
 * a temporary folder and builds a SoundEngine once, before any test. The Java Sound tests read the
 * raw PCM file through pcmSize and the byte-offset peak. The OpenAL tests read the WAV file
 * through openAlOutput, which also sets alRate for the time-based peak. Every helper rereads its
 * file when called, so an assertion sees whatever has been written up to that moment.
 */
package com.miradex.automusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.SoundEngine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The players on this machine's stand-in sound device: Java Sound's bytes and OpenAL's WAV. */
class AudioPlayersTest {
    /**
     * Raw Java Sound output, read by peak as 16-bit little-endian samples.
     */
    private static final Path PCM = Path.of("/tmp/auto_music_pcm.raw");
    /**
     * OpenAL output as a WAV file whose data chunk holds 32-bit floats.
     */
    private static final Path WAV = Path.of("/tmp/auto_music_openal.wav");
    /**
     * Level that the peak checks scale against: a full track must pass FULL * 3 / 4 = 12000, and a
     * quarter-volume one must land between FULL / 8 = 2000 and FULL * 3 / 8 = 6000.
     */
    private static final int FULL = 16000;
    private static Path mp3;
    private static Path ogg;

    @BeforeAll
    static void tracksAndOpenAl() throws Exception {
        // The players take file Paths, so the classpath tones are copied out. Later tests write
        // late.mp3, song.mp3, damaged.mp3 and tone.wav beside them.
        Path dir = Files.createTempDirectory("auto-music-audio");
        mp3 = dir.resolve("tone.mp3");
        ogg = dir.resolve("tone.ogg");
        Files.copy(AudioPlayersTest.class.getResourceAsStream("/music/tone.mp3"), mp3);
        Files.copy(AudioPlayersTest.class.getResourceAsStream("/music/tone.ogg"), ogg);
        // Constructed once before any player starts; the instance is not kept.
        new SoundEngine();
    }

    /** The largest 16-bit sample in bytes from..to of what Java Sound played. */
    private static int peak(int from, int to) throws Exception {
        // The whole file is read on each call, so a missing file throws here, unlike in pcmSize.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(PCM)).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        // from and to are byte offsets, clamped to the file. The loop steps two bytes and skips a
        // trailing half sample. For example, peak(8820, 17640) scans samples 4410 to 8819, which
        // is the second 0.1 s write in the fade test.
        for (int i = Math.max(0, from); i + 1 < Math.min(to, bytes.limit()); i += 2) {
            peak = Math.max(peak, Math.abs(bytes.getShort(i)));
        }
        return peak;
    }

    private static long pcmSize() throws Exception {
        // A missing file counts as zero bytes, so the size checks do not throw.
        return Files.exists(PCM) ? Files.size(PCM) : 0;
    }

    /** Every sample that OpenAL wrote, channels interleaved; alRate is kept as samples a second. */
    private static float[] openAlOutput() throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(WAV)).order(ByteOrder.LITTLE_ENDIAN);
        // Searches the first 200 bytes as ISO-8859-1 text, one char per byte, so the index is the
        // byte offset. Adding 8 skips the "data" tag and its 4-byte length.
        int data = new String(wav.array(), 0, 200, "ISO-8859-1").indexOf("data") + 8;
        // The sample rate at byte 24 times the channel count at byte 22 gives interleaved samples
        // per second; a 44100 Hz stereo file gives 88200, so seconds * alRate indexes the array.
        alRate = wav.getInt(24) * wav.getShort(22);
        // Four bytes per float; a trailing partial sample is dropped by the integer division.
        float[] samples = new float[(wav.limit() - data) / 4];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = wav.getFloat(data + i * 4);
        }
        return samples;
    }

    /**
     * Written only as a side effect of openAlOutput, so the time-based peak needs that call first.
     */
    private static int alRate;

    /** The largest sample between the two times, in seconds. */
    private static float peak(float[] samples, double from, double to) {
        float peak = 0;
        // Seconds become interleaved indexes through alRate, and the end is clamped to the array,
        // so a window past the end gives a smaller peak or 0.
        for (int i = (int) (from * alRate); i < Math.min(samples.length, to * alRate); i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return peak;
    }

    private static String phase(OalAudioPlayer player) throws Exception {
        // The private phase field is read by reflection; the tests compare it with completed,
        // stopped, missing and unsupported_format.
        Field phase = OalAudioPlayer.class.getDeclaredField("phase");
        phase.setAccessible(true);
        return (String) phase.get(player);
    }

    @Test
    void mp3PlayerPlaysMp3AndOggFromOpeningToCompleted() throws Exception {
        for (Path track : new Path[]{mp3, ogg}) {
            // A false last argument plays one pass; the loop tests pass true.
            Mp3AudioPlayer player = new Mp3AudioPlayer(track, 0, 0, false);
            player.start();
            // The status must read opening within the first second, before the thread finishes.
            assertTrue(Host.within(1000, () -> player.status().equals("opening")));
            assertTrue(Host.within(5000, () -> !player.isAlive()), track.toString());
            assertEquals("completed", player.status());
            // 300,000 bytes is 150,000 16-bit samples, all of which must be written before the
            // peak over them is checked.
            assertTrue(pcmSize() > 300_000, track + " played " + pcmSize() + " bytes");
            assertTrue(peak(0, 300_000) > FULL * 3 / 4);
        }
    }

    @Test
    void mp3PlayerLoopsUntilStopImmediatelyEndsAtOnce() throws Exception {
        Mp3AudioPlayer player = new Mp3AudioPlayer(ogg, 0, 0, true);
        player.start();
        // After 3.2 s a looping player must still be running.
        Thread.sleep(3200);
        assertTrue(player.isAlive());
        // The file must stay under 352,800 bytes; the failure message reads a larger size as a
        // second pass having begun.
        assertTrue(pcmSize() < 352_800, "a second pass began");
        player.stopImmediately();
        // stopImmediately must end the thread within a second, with no fade, and leave the status
        // at stopped.
        assertTrue(Host.within(1000, () -> !player.isAlive()));
        assertEquals("stopped", player.status());
    }

    @Test
    void mp3PlayerStopFadesOutThenEnds() throws Exception {
        // With 1 as the third argument, stop fades: the thread is still alive right after the call
        // and must end within 2.5 s.
        Mp3AudioPlayer player = new Mp3AudioPlayer(mp3, 0, 1, true);
        player.start();
        Thread.sleep(100);
        player.stop();
        assertTrue(player.isAlive());
        assertTrue(Host.within(2500, () -> !player.isAlive()));
        assertEquals("stopped", player.status());
    }

    @Test
    void mp3PlayerPauseHoldsTheOutput() throws Exception {
        Mp3AudioPlayer player = new Mp3AudioPlayer(mp3, 0, 0, false);
        player.start();
        Thread.sleep(150);
        player.setPaused(true);
        // What the device took before the pause plays out first.
        Thread.sleep(2000);
        // The size is taken twice, 500 ms apart, and must not grow while paused; after resuming it
        // must grow again.
        long held = pcmSize();
        Thread.sleep(500);
        assertEquals(held, pcmSize());
        player.setPaused(false);
        Thread.sleep(500);
        assertTrue(pcmSize() > held);
        player.stopImmediately();
        assertTrue(Host.within(1000, () -> !player.isAlive()));
    }

    @Test
    void mp3FrameCheckFindsASyncAfterOtherBytesAndFailsWithoutOne() throws Exception {
        // 4000 zero bytes come before the whole MP3, so the player has to search past them for a
        // frame sync and still reach completed.
        Path late = mp3.resolveSibling("late.mp3");
        Files.write(late, new byte[4000]);
        Files.write(late, Files.readAllBytes(mp3), java.nio.file.StandardOpenOption.APPEND);
        Mp3AudioPlayer player = new Mp3AudioPlayer(late, 0, 0, false);
        player.start();
        assertTrue(Host.within(5000, () -> !player.isAlive()));
        assertEquals("completed", player.status());

        Path aac = mp3.resolveSibling("song.mp3");
        // A short ftyp header ending in one 0xFF byte, saved with an .mp3 extension, holds no MPEG
        // frame. The player must fail with IllegalArgumentException and log the reason.
        Files.write(aac, new byte[]{0, 0, 0, 0x20, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', (byte) 0xFF});
        // The log is checked only from this mark on.
        int mark = Host.logMark();
        Mp3AudioPlayer failing = new Mp3AudioPlayer(aac, 0, 0, false);
        failing.start();
        assertTrue(Host.within(1000, () -> !failing.isAlive()));
        assertEquals("failed:IllegalArgumentException", failing.status());
        assertTrue(Host.logSince(mark).contains("File extension is .mp3 but no MPEG audio frame was found"));
    }

    @Test
    void fadingDeviceRampsTheGainInThenOut() throws Exception {
        FadingJavaSoundAudioDevice device = new FadingJavaSoundAudioDevice(1f, 0.5f);
        // 44100 Hz, 16-bit, mono, signed, little-endian: each 4410-sample write is 0.1 s and 8820
        // bytes of PCM.
        device.open(new AudioFormat(44100, 16, 1, true, false));
        short[] samples = new short[4410];
        java.util.Arrays.fill(samples, (short) 10000);
        device.write(samples, 0, samples.length);
        // The sleeps set where each write falls in the ramp. The first write comes at the start of
        // the fade-in, the second about 0.5 s later at half level, the third 0.25 s after the
        // fade-out request, and the fourth after the fade-out has finished.
        Thread.sleep(500);
        device.write(samples, 0, samples.length);
        Thread.sleep(600);
        device.requestFadeOut();
        Thread.sleep(250);
        device.write(samples, 0, samples.length);
        Thread.sleep(400);
        device.write(samples, 0, samples.length);
        device.close();
        // The 8820-byte windows pick out the four writes in order. Their peaks must be near 0,
        // 5000 ± 1000 of the 10000 input, 5000 ± 1000, and exactly 0.
        assertTrue(peak(0, 8820) < 1000, "fade-in starts silent");
        assertTrue(Math.abs(peak(8820, 17640) - 5000) < 1000, "half way in");
        assertTrue(Math.abs(peak(17640, 26460) - 5000) < 1000, "half way out");
        assertEquals(0, peak(26460, 35280), "faded out");
    }

    @Test
    void localPlayerPlaysMp3AndOggLoopsAndStops() throws Exception {
        for (Path track : new Path[]{mp3, ogg}) {
            // The same two tracks go through LocalMusicPlayer, with the same size and peak
            // thresholds as for Mp3AudioPlayer.
            LocalMusicPlayer player = new LocalMusicPlayer(track, 0, 0, false);
            player.start();
            assertTrue(Host.within(5000, () -> !player.isAlive()), track.toString());
            assertTrue(pcmSize() > 300_000 && peak(0, 300_000) > FULL * 3 / 4, track.toString());
        }
        // Looping, with 0.5 as the third argument. After 3.2 s it must still be running with under
        // 352,800 bytes written, and stop must end it within 2 s.
        LocalMusicPlayer looping = new LocalMusicPlayer(ogg, 0, 0.5f, true);
        looping.start();
        Thread.sleep(3200);
        assertTrue(looping.isAlive() && pcmSize() < 352_800, "a second pass began");
        looping.stop();
        assertTrue(Host.within(2000, () -> !looping.isAlive()));

        // Frames whose data is damaged end a looping track once instead of failing pass after pass.
        Path damaged = mp3.resolveSibling("damaged.mp3");
        // Ten 313-byte blocks, each filled with 0xFF and starting with the same four header bytes.
        byte[] frames = new byte[313 * 10];
        java.util.Arrays.fill(frames, (byte) 0xFF);
        for (int at = 0; at < frames.length; at += 313) {
            frames[at + 1] = (byte) 0xFB;
            frames[at + 2] = 0x70;
            frames[at + 3] = 0x64;
        }
        Files.write(damaged, frames);
        int mark = Host.logMark();
        LocalMusicPlayer failing = new LocalMusicPlayer(damaged, 0, 0, true);
        failing.start();
        assertTrue(Host.within(2000, () -> !failing.isAlive()));
        // Splitting on the message and subtracting one counts its occurrences. A looping player
        // must log the decode error exactly once before ending.
        assertEquals(1, Host.logSince(mark).split("MP3 decode error").length - 1);
    }

    @Test
    void localPlayerFollowsTheVolumeAndPauseHoldsTheOutput() throws Exception {
        LocalMusicPlayer quiet = new LocalMusicPlayer(ogg, 0, 0, false);
        // A base volume of 0.25 set before start must put the peak between 2000 and 6000.
        quiet.setBaseVolume(0.25f);
        quiet.start();
        assertTrue(Host.within(5000, () -> !quiet.isAlive()));
        int peak = peak(0, 300_000);
        assertTrue(peak > FULL / 8 && peak < FULL * 3 / 8, "ogg peak " + peak);

        // A stopped Java Sound line still hands on what it takes to this stand-in device, so the
        // pause is checked on the MP3 path, which stops writing.
        LocalMusicPlayer player = new LocalMusicPlayer(mp3, 0, 0, false);
        player.setBaseVolume(0.25f);
        player.start();
        Thread.sleep(150);
        player.setPaused(true);
        Thread.sleep(2000);
        long held = pcmSize();
        Thread.sleep(500);
        assertEquals(held, pcmSize(), "held while paused");
        // Only the bytes written before the pause are scanned for the MP3 peak.
        peak = peak(0, (int) held);
        assertTrue(peak > FULL / 8 && peak < FULL * 3 / 8, "mp3 peak " + peak);
        player.setPaused(false);
        // After resuming, the track plays to its end and adds output past the held size.
        assertTrue(Host.within(5000, () -> !player.isAlive()));
        assertTrue(pcmSize() > held);
    }

    @Test
    void nativePlayerSendsMp3AndOggToOpenAl() throws Exception {
        for (Path track : new Path[]{mp3, ogg}) {
            OalAudioPlayer player = new OalAudioPlayer(track, 0, 0, false);
            player.start();
            assertTrue(Host.within(6000, () -> !player.isAlive()), track.toString());
            // Completion is read from the reflected phase, which here must be completed.
            assertEquals("completed", phase(player));
            float[] output = openAlOutput();
            // The window runs from 0 s to the whole output length divided by alRate.
            float peak = peak(output, 0, output.length / (double) alRate);
            assertTrue(peak > 0.3f, track + " peak " + peak);
            // Each buffer keeps the whole of its last MP3 frame, so none of the two seconds is lost.
            int first = 0, last = output.length - 1;
            while (Math.abs(output[first]) < 0.01f) first++;
            while (Math.abs(output[last]) < 0.01f) last--;
            // Samples under 0.01 at either end are trimmed first, so silent padding does not count
            // toward the 1.97 s.
            assertTrue(last - first > 1.97 * alRate, track + " sounds " + (last - first) + " samples");
        }
    }

    @Test
    void nativePlayerStopsAndRefusesMissingAndOtherFiles() throws Exception {
        // Looping, with a 0.3 fade on stop. It must end within 2 s of stop with phase stopped.
        OalAudioPlayer player = new OalAudioPlayer(ogg, 0, 0.3f, true);
        player.start();
        Thread.sleep(800);
        player.stop();
        assertTrue(Host.within(2000, () -> !player.isAlive()));
        assertEquals("stopped", phase(player));

        // A loop pass starts once the previous one is queued whole, so its fade-in comes once a
        // track length. A fade-out plays out whole while the volume is set each tick.
        OalAudioPlayer looping = new OalAudioPlayer(ogg, 0.5f, 3f, true);
        looping.start();
        Thread.sleep(3000);
        looping.stop();
        // The base volume is set every 20 ms for 2 s during the 3 s fade-out. The player must
        // still be alive afterwards, so these calls do not cut the fade short.
        for (int i = 0; i < 100; i++) {
            looping.setBaseVolume(1f);
            Thread.sleep(20);
        }
        assertTrue(looping.isAlive(), "still fading");
        assertTrue(Host.within(2000, () -> !looping.isAlive()));
        assertEquals("stopped", phase(looping));
        float[] output = openAlOutput();
        // The reference level is taken at 1.0–1.1 s, after the 0.5 s fade-in of the first pass.
        float full = peak(output, 1.0, 1.1);
        // The 50 ms windows from 1.8 s to 2.9 s cover the start of the second pass. Each must stay
        // above 80% of the reference.
        for (double at = 1.8; at < 2.9; at += 0.05) {
            assertTrue(peak(output, at, at + 0.05) > full * 0.8, "no fade-in at " + at + "s");
        }
        // stop came at about 3 s, so 4.95–5.05 s is about two seconds into the 3 s fade-out. The
        // level there must lie between 15% and 55% of the reference.
        float fading = peak(output, 4.95, 5.05);
        assertTrue(fading > full * 0.15 && fading < full * 0.55, "two seconds into the fade " + fading + " of " + full);

        // The director stops the old track on a thread of its own and starts the next one at once.
        OalAudioPlayer old = new OalAudioPlayer(ogg, 0, 0, true);
        old.start();
        Thread.sleep(800);
        // The old player is stopped on its own thread while next starts at once. Both must end
        // within 6 s, and next must still play to completed.
        new Thread(old::stopImmediately).start();
        OalAudioPlayer next = new OalAudioPlayer(ogg, 0, 0, false);
        next.start();
        assertTrue(Host.within(6000, () -> !next.isAlive() && !old.isAlive()));
        assertEquals("completed", phase(next));

        Path wave = ogg.resolveSibling("tone.wav");
        // 64 zero bytes with a .wav name give a file that exists but is of a refused type.
        Files.write(wave, new byte[64]);
        // none.ogg is never created, so this player's phase must end as missing.
        OalAudioPlayer missing = new OalAudioPlayer(ogg.resolveSibling("none.ogg"), 0, 0, false);
        OalAudioPlayer other = new OalAudioPlayer(wave, 0, 0, false);
        missing.start();
        other.start();
        assertTrue(Host.within(1000, () -> !missing.isAlive() && !other.isAlive()));
        assertEquals("missing", phase(missing));
        assertEquals("unsupported_format", phase(other));
        // The first player of this test stays ended after the later ones ran.
        assertFalse(player.isAlive());
    }
}
