/*
 * Owns the single key mapping (default O) that requests the settings screen. It is created during
 * Forge's key-mapping registration, and ClientEvents polls consumeOpenSettings every tick.
 */
package com.miradex.automusic;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

final class ForgeClientUi {
    private static KeyMapping openSettings;

    private ForgeClientUi() {
    }

    static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        openSettings = new KeyMapping(
                "key.auto_music.open_settings",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_O,
                "category.auto_music");
        event.register(openSettings);
    }

    static boolean consumeOpenSettings() {
        // Returns false until registration has created the mapping.
        return openSettings != null && openSettings.m_90859_();
    }
}
