// Stand-in for Forge's PlaySoundEvent: a sound is about to play; a listener may replace it, or drop
// it by setting null.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

public final class PlaySoundEvent extends Event {
    private final String name;
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) {
        this.sound = sound;
        this.name = sound.getIdentifier().getPath();
    }

    /** The path of the sound's id, such as block.fire.extinguish. */
    public String getName() {
        return name;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(SoundInstance sound) {
        this.sound = sound;
    }
}
