/*
 * Plays one MP3 or OGG file through an OpenAL device and context that it opens for itself,
 * streaming decoded PCM into a rotating queue of buffers on a single source. start launches the
 * playback thread. That thread checks the file, runs initAl, makes one pass per loop iteration,
 * waits out the queued audio in drain and always ends in closeAl. Other threads talk to it only
 * through the volatile flags stopping, fading, paused and baseVolume, and through direct gain or
 * pause calls on the source once alInit is set. phase and failure record how the run ended.
 */
package com.miradex.automusic;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryUtil;

/**
 * 基于 OpenAL 的播放链路：
 *   MP3 -> JLayer 解码 PCM -> OpenAL 缓冲区队列 -> 设备播放
 *   OGG -> STBVorbis 解码 PCM -> OpenAL 缓冲区队列 -> 设备播放
 *
 * 整套 OpenAL 生命周期（alcOpenDevice → 解码 → 播放 → 销毁）
 * 都放在同一个后台播放线程里。
 */
final class OalAudioPlayer implements AutoMusicPlayer {
    /**
     * Four buffers rotate: bufIdx % BUFFER_COUNT picks the next one. queued counts those handed to
     * the source and not yet played. Both carry over from one loop pass to the next, since the
     * last buffers of a pass are still queued when the next pass begins.
     */
    private static final int BUFFER_COUNT = 4;
    /**
     * MP3 fills use BUFFER_SAMPLES * 2 shorts and OGG fills use BUFFER_SAMPLES * channels shorts,
     * so a stereo buffer holds 16384 frames.
     */
    private static final int BUFFER_SAMPLES = 16384; // 每个 OpenAL 缓冲区的 PCM 采样数 (单声道16bit = 32KB)

    private final Path file;
    private final float fadeInSeconds;
    private final float fadeOutSeconds;
    private final boolean loop;
    /**
     * Every loop in the playback thread and in the fade thread checks this flag; once set, nothing
     * clears it.
     */
    private volatile boolean stopping;
    /** Set while stop's fade-out runs; the playback thread keeps streaming until it ends. */
    private volatile boolean fading;
    private volatile float baseVolume = 1.0F;
    /**
     * Besides pausing the source, this makes the streaming loops wait in 50 ms sleeps, so no
     * buffers are refilled while paused.
     */
    private volatile boolean paused;
    /**
     * The run ends with one of "missing", "unsupported_format", "completed", "stopped" or
     * "failed"; on "failed", failure holds the exception's simple class name.
     */
    private volatile String phase = "created";
    private volatile String failure = "";
    private Thread playbackThread;

    // OpenAL 状态
    private int alSource;
    private final int[] alBuffers = new int[BUFFER_COUNT];
    /**
     * Volatile because setPaused, setBaseVolume and stop read it from other threads to tell
     * whether the source exists yet.
     */
    private volatile boolean alInit;
    private int queued, bufIdx;
    private long alcDevice;
    private long alcContext;

    OalAudioPlayer(Path file, float fadeInSeconds, float fadeOutSeconds, boolean loop) {
        this.file = file;
        this.fadeInSeconds = fadeInSeconds;
        this.fadeOutSeconds = fadeOutSeconds;
        this.loop = loop;
    }

    @Override
    public void start() {
        this.playbackThread = new Thread(this::run, "auto-music-oal");
        this.playbackThread.setDaemon(true);
        this.playbackThread.start();
    }

    @Override
    public void stop() {
        // A second stop while a fade is running would otherwise start a second fade thread, so it
        // is ignored.
        if (this.stopping || this.fading) {
            return;
        }
        // The fade needs a live source. Without one, or with no fade time, playback stops now.
        // Either way the playback thread releases OpenAL once it sees stopping.
        if (this.fadeOutSeconds > 0 && this.alInit) {
            this.fading = true;
            new Thread(() -> {
                // The gain falls linearly from baseVolume to 0. With a 2 s fade, baseVolume 0.8
                // and 0.5 s gone, 1.5 s remain and the gain is 0.8 * 1.5 / 2 = 0.6. It is
                // recomputed every 50 ms from the current baseVolume.
                long end = System.nanoTime() + (long) (this.fadeOutSeconds * 1_000_000_000L);
                while (System.nanoTime() < end && !this.stopping && !Thread.currentThread().isInterrupted()) {
                    float gain = this.baseVolume * (end - System.nanoTime()) / (this.fadeOutSeconds * 1_000_000_000.0F);
                    setSourceGain(Math.max(0.0F, gain));
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
                // Reached when the time is up, when stopImmediately has already set stopping, or
                // on interrupt. The playback thread then leaves its loop, and drain returns at
                // once.
                this.stopping = true;
            }, "auto-music-oal-fade").start();
        } else {
            this.stopping = true;
        }
    }

    @Override
    public void stopImmediately() {
        // The playback thread leaves its loop at its next check and releases OpenAL itself.
        this.stopping = true;
    }

    @Override
    public void setPaused(boolean pausing) {
        this.paused = pausing;
        // Before initAl finishes, only the flag is kept; the streaming loops honor it once they
        // start.
        if (!this.alInit) {
            return;
        }
        if (pausing) {
            AL10.alSourcePause(this.alSource);
        } else {
            AL10.alSourcePlay(this.alSource);
        }
    }

    @Override
    public void setBaseVolume(float volume) {
        this.baseVolume = Math.max(0.0F, Math.min(1.0F, volume));
        // This takes effect at once, but during a fade-in the next loop pass overwrites it with
        // the scaled value. During a fade-out the fade thread scales it at its next step.
        if (!this.fading) {
            setSourceGain(this.baseVolume);
        }
    }

    @Override
    public boolean isAlive() {
        return this.playbackThread != null && this.playbackThread.isAlive();
    }

    private void setSourceGain(float gain) {
        if (!this.alInit) {
            return;
        }
        // Clamped here as well because the fade thread and the fade-in step pass values they
        // computed themselves.
        AL10.alSourcef(this.alSource, AL10.AL_GAIN, Math.max(0.0F, Math.min(1.0F, gain)));
    }

    /** 销毁 OpenAL 资源：源 → 缓冲区 → 上下文 → 设备。上下文与设备总会被释放。 */
    private void closeAl() {
        if (this.alInit) {
            this.alInit = false;
            // Another player may have made its own context current since this one started. The
            // deletions go to this player's context, and the other one is current again after.
            long current = ALC10.alcGetCurrentContext();
            ALC10.alcMakeContextCurrent(this.alcContext);
            try {
                AL10.alSourceStop(this.alSource);
                AL10.alDeleteSources(this.alSource);
                for (int i = 0; i < BUFFER_COUNT; i++) {
                    if (this.alBuffers[i] != 0) {
                        AL10.alDeleteBuffers(this.alBuffers[i]);
                        this.alBuffers[i] = 0;
                    }
                }
            } finally {
                // When this player's own context was the current one, no context is left current,
                // since that context is destroyed next.
                ALC10.alcMakeContextCurrent(current == this.alcContext ? 0L : current);
                if (this.alcContext != 0L) {
                    ALC10.alcDestroyContext(this.alcContext);
                    this.alcContext = 0L;
                }
                if (this.alcDevice != 0L) {
                    ALC10.alcCloseDevice(this.alcDevice);
                    this.alcDevice = 0L;
                }
            }
        } else if (this.alcContext != 0L || this.alcDevice != 0L) {
            // initAl 在中途失败（如 alcCreateContext 成功而 alGenSources 抛出），需清理已半成品的上下文/设备。
            ALC10.alcMakeContextCurrent(0L);
            if (this.alcContext != 0L) {
                ALC10.alcDestroyContext(this.alcContext);
                this.alcContext = 0L;
            }
            if (this.alcDevice != 0L) {
                ALC10.alcCloseDevice(this.alcDevice);
                this.alcDevice = 0L;
            }
        }
    }

    private void run() {
        // These checks come before initAl, so a missing file or an unknown extension ends the run
        // without touching OpenAL.
        if (!Files.isRegularFile(this.file)) {
            this.phase = "missing";
            return;
        }
        String name = this.file.getFileName().toString().toLowerCase(Locale.ROOT);
        // Only the lower-cased .mp3 and .ogg endings are accepted, so case does not matter.
        boolean mp3 = name.endsWith(".mp3");
        boolean ogg = name.endsWith(".ogg");
        if (!mp3 && !ogg) {
            this.phase = "unsupported_format";
            return;
        }
        try {
            initAl();
            do {
                if (mp3) {
                    // The MP3 stream is reopened for each pass; OGG rereads the whole file inside
                    // streamOgg.
                    try (InputStream in = Files.newInputStream(this.file)) {
                        streamMp3(in);
                    }
                } else {
                    streamOgg();
                }
            } while (this.loop && !this.stopping);
            // Up to four buffers can still be queued when the last pass ends, so drain lets them
            // play before closeAl.
            drain();
            // "stopped" is also reported when a stop arrives during the final drain.
            this.phase = this.stopping ? "stopped" : "completed";
        } catch (Exception e) {
            this.phase = "failed";
            this.failure = e.getClass().getSimpleName();
            // A failure after a stop request is still recorded in phase and failure, but it is not
            // logged.
            if (!this.stopping) {
                AutoMusicForge.LOGGER.warn("Native playback failed: {}", this.file, e);
            }
        } finally {
            // Runs on every exit from the try, so the device and context are released even when
            // initAl fails partway.
            closeAl();
        }
    }

    // ── OpenAL 初始化 ─────────────────────────────────────────

    private void initAl() {
        this.alcDevice = ALC10.alcOpenDevice((ByteBuffer) null);
        if (this.alcDevice == 0L) {
            throw new IllegalStateException("OpenAL: alcOpenDevice failed");
        }
        this.alcContext = ALC10.alcCreateContext(this.alcDevice, (IntBuffer) null);
        if (this.alcContext == 0L) {
            // A failed context leaves only the device open, so the device is closed here before
            // the throw; failures after this point are cleaned up by closeAl.
            ALC10.alcCloseDevice(this.alcDevice);
            this.alcDevice = 0L;
            throw new IllegalStateException("OpenAL: alcCreateContext failed");
        }
        // The AL10 calls that follow act on the current context, so this must come before
        // alGenSources.
        ALC10.alcMakeContextCurrent(this.alcContext);

        this.alSource = AL10.alGenSources();
        for (int i = 0; i < BUFFER_COUNT; i++) {
            this.alBuffers[i] = AL10.alGenBuffers();
        }
        // alInit turns on only after the source and all buffers exist, and setSourceGain does
        // nothing until then, so the initial gain must be applied after this line.
        this.alInit = true;
        setSourceGain(this.baseVolume);
    }

    // ── MP3 解码 + OpenAL 播放 ────────────────────────────────

    private void streamMp3(InputStream input) throws Exception {
        Bitstream bitstream = new Bitstream(input);
        try {
        Decoder decoder = new Decoder();
        boolean eof = false;
        // startNanos is reset on each call, so each loop pass fades in again from silence.
        long startNanos = System.nanoTime();
        while (!this.stopping && !eof) {
            while (this.paused && !this.stopping) Thread.sleep(50);
            // While fading, the fade-out thread owns the gain, so the fade-in step leaves it
            // alone. With fadeInSeconds 4, 1 s in and baseVolume 0.5, the gain is 0.5 * 0.25 =
            // 0.125.
            if (this.fadeInSeconds > 0 && !this.fading) {
                float fade = Math.min(1.0F, (System.nanoTime() - startNanos) / (this.fadeInSeconds * 1_000_000_000.0F));
                setSourceGain(this.baseVolume * fade);
            }
            // 清理已播完的队列缓冲区
            int processed = AL10.alGetSourcei(this.alSource, AL10.AL_BUFFERS_PROCESSED);
            // The source plays its queue in order, so the unqueued buffers are always the oldest
            // ones, and bufIdx % BUFFER_COUNT names one of them when refilling.
            while (processed > 0) {
                AL10.alSourceUnqueueBuffers(this.alSource);
                processed--; queued--;
            }
            // 填充空闲缓冲区
            while (queued < BUFFER_COUNT && !eof && !this.stopping) {
                // One fill holds BUFFER_SAMPLES * 2 = 32768 shorts, or 65536 bytes. A frame longer
                // than the space left grows the array, so the frame is kept whole.
                short[] pcm = new short[BUFFER_SAMPLES * 2]; // 立体声
                int pos = 0;
                // These defaults matter only when no frame is decoded. Each decoded frame
                // overwrites them, and the last frame of a fill sets the format for the whole
                // buffer.
                int channels = 2, sampleRate = 44100;
                while (pos < BUFFER_SAMPLES * 2 && !eof) {
                    Header header = bitstream.readFrame();
                    if (header == null) { eof = true; break; }
                    SampleBuffer sampleBuffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    short[] frameSamples = sampleBuffer.getBuffer();
                    int frameLength = sampleBuffer.getBufferLength();
                    // For example, at pos 32000 a 2304-sample frame finds only 768 free, so pcm
                    // grows to 34304 shorts.
                    if (frameLength > pcm.length - pos) pcm = Arrays.copyOf(pcm, pos + frameLength);
                    System.arraycopy(frameSamples, 0, pcm, pos, frameLength);
                    pos += frameLength;
                    channels = sampleBuffer.getChannelCount();
                    sampleRate = header.frequency();
                    bitstream.closeFrame();
                    if (pos >= BUFFER_SAMPLES * 2) break;
                }
                // A fill that reached the end of the stream without decoding any frame queues
                // nothing.
                if (pos > 0) {
                    fillBuf(this.alBuffers[bufIdx % BUFFER_COUNT], pcm, pos, channels, sampleRate);
                    AL10.alSourceQueueBuffers(this.alSource, this.alBuffers[bufIdx % BUFFER_COUNT]);
                    bufIdx++; queued++;
                }
            }
            // 开始/保持播放
            int state = AL10.alGetSourcei(this.alSource, AL10.AL_SOURCE_STATE);
            // This starts playback at first, and it also restarts the source after it ran out of
            // queued data and stopped.
            if (queued > 0 && state != AL10.AL_PLAYING) {
                AL10.alSourcePlay(this.alSource);
            }
            // Sleeps only when all four buffers are queued. At the end of the stream the pass
            // returns at once, so the next pass or drain can follow.
            if (queued >= BUFFER_COUNT && !eof) {
                Thread.sleep(30); // 等待缓冲区消耗
            }
        }
        } finally {
            bitstream.close();
        }
    }

    // ── OGG 解码 + OpenAL 播放 ────────────────────────────────

    private void streamOgg() throws IOException {
        // stb_vorbis_open_memory decodes from memory, so the whole file is copied into a native
        // buffer, which the outer finally frees.
        byte[] raw = Files.readAllBytes(this.file);
        ByteBuffer vorbisBuffer = MemoryUtil.memAlloc(raw.length);
        try {
            vorbisBuffer.put(raw).flip();
            int[] err = new int[1];
            long vorbis = STBVorbis.stb_vorbis_open_memory(vorbisBuffer, err, null);
            // err[0] carries the decoder's error code into the message.
            if (vorbis == 0L) throw new IOException("OGG open error: " + err[0]);
            try {
                STBVorbisInfo info = STBVorbisInfo.malloc();
                try {
                    STBVorbis.stb_vorbis_get_info(vorbis, info);
                    int channels = info.channels();
                    int sampleRate = info.sample_rate();
                    boolean eof = false;
                    long startNanos = System.nanoTime();
                    // stb fills pcm interleaved and returns samples per channel, so count *
                    // channels shorts go to fillBuf; a stereo file fills at most 16384 * 2 = 32768
                    // shorts per buffer.
                    short[] pcm = new short[BUFFER_SAMPLES * channels];
                    while (!this.stopping && !eof) {
                        while (this.paused && !this.stopping) Thread.sleep(50);
                        if (this.fadeInSeconds > 0 && !this.fading) {
                            float fade = Math.min(1.0F, (System.nanoTime() - startNanos) / (this.fadeInSeconds * 1_000_000_000.0F));
                            setSourceGain(this.baseVolume * fade);
                        }
                        int processed = AL10.alGetSourcei(this.alSource, AL10.AL_BUFFERS_PROCESSED);
                        while (processed > 0) { AL10.alSourceUnqueueBuffers(this.alSource); processed--; queued--; }
                        while (queued < BUFFER_COUNT && !eof && !this.stopping) {
                            int count = STBVorbis.stb_vorbis_get_samples_short_interleaved(
                                    vorbis, channels, pcm);
                            if (count <= 0) { eof = true; break; }
                            fillBuf(this.alBuffers[bufIdx % BUFFER_COUNT], pcm, count * channels, channels, sampleRate);
                            AL10.alSourceQueueBuffers(this.alSource, this.alBuffers[bufIdx % BUFFER_COUNT]);
                            bufIdx++; queued++;
                        }
                        int state = AL10.alGetSourcei(this.alSource, AL10.AL_SOURCE_STATE);
                        if (queued > 0 && state != AL10.AL_PLAYING) AL10.alSourcePlay(this.alSource);
                        if (queued >= BUFFER_COUNT && !eof) Thread.sleep(30);
                    }
                } finally { info.free(); }
            } finally { STBVorbis.stb_vorbis_close(vorbis); }
        } catch (InterruptedException ignored) {
            // An interrupt during a pause or refill wait ends the pass quietly and restores the
            // interrupt flag. In streamMp3 the same interrupt reaches run and ends as "failed".
            Thread.currentThread().interrupt();
        } finally {
            MemoryUtil.memFree(vorbisBuffer);
        }
    }

    private void fillBuf(int buf, short[] pcm, int samples, int channels, int sampleRate) {
        // Any channel count other than 1 is sent as 16-bit stereo.
        int format = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        // samples counts shorts across all channels at 2 bytes each, so 32768 shorts give a
        // 65536-byte buffer.
        int size = samples * 2;
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(size);
        // OpenAL reads 16-bit samples in native byte order, so the buffer must use the same order.
        byteBuf.order(ByteOrder.nativeOrder());
        byteBuf.asShortBuffer().put(pcm, 0, samples);
        // Writing through the short view does not move byteBuf's own position, so the limit alone
        // sets how many bytes alBufferData uploads.
        byteBuf.position(0).limit(size);
        AL10.alBufferData(buf, format, byteBuf, sampleRate);
    }

    private void drain() {
        if (!this.alInit) return;
        // 等已排队缓冲区播完再销毁，避免 closeAl 截掉尾音。
        // 上限约 10s（200 * 50ms），防止异常状态下无限等待。
        // A stop request ends the wait at once.
        for (int i = 0; i < 200; i++) {
            // A paused source is not AL_PLAYING either, so drain does not wait while paused.
            if (this.stopping || AL10.alGetSourcei(this.alSource, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                return;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
                return;
            }
        }
    }
}
