// Stand-in for the game's SoundEvents: the two fire extinguish sounds.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent GENERIC_EXTINGUISH_FIRE = new SoundEvent(Identifier.parse("minecraft:entity.generic.extinguish_fire"));
    public static final SoundEvent FIRE_EXTINGUISH = new SoundEvent(Identifier.parse("minecraft:block.fire.extinguish"));

    private SoundEvents() {
    }
}
