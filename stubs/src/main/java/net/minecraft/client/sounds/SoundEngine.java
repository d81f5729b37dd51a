// Stand-in for the game's SoundEngine. As the game does at start, it opens OpenAL and creates the AL
// capabilities for the whole process, so that other threads can call AL10. Its own device is a
// loopback one that renders nothing, so that only the mod's players reach the sound output. It
// plays no game sounds; it reports whether a sound would start, after Forge's PlaySoundEvent.
package net.minecraft.client.sounds;

import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;

public final class SoundEngine {
    public SoundEngine() {
        try {
            long device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
            long context = ALC10.alcCreateContext(device, new int[]{
                    SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT,
                    SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT,
                    ALC10.ALC_FREQUENCY, 44100, 0});
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(ALC.createCapabilities(device));
        } catch (Throwable throwable) {
            LogUtils.getLogger().warn("OpenAL is not available", throwable);
        }
    }

    SoundEngine.PlayResult play(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getSound() == null) {
            return PlayResult.NOT_STARTED;
        }
        if (sound.getSource() == SoundSource.MUSIC) {
            Minecraft.getInstance().getMusicManager().startPlaying(sound);
        }
        return PlayResult.STARTED;
    }

    public enum PlayResult {
        STARTED,
        NOT_STARTED
    }
}
