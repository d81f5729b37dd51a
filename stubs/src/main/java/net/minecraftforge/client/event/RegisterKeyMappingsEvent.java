// Stand-in for Forge's RegisterKeyMappingsEvent: adds key mappings to those the game's key presses
// reach.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public final class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) {
        KeyMapping.register(mapping);
    }
}
