/*
 * Client entry point that starts MusicDirector, registers an O-key binding that opens the settings
 * screen, and adds one HUD element that draws the camera overlay and then the debug overlay each
 * frame. The binding is registered in a static initializer, so it exists before onInitializeClient
 * runs. The tick listener reads it.
 */
package com.miradex.automusic;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class AutoMusicClient implements ClientModInitializer {
    private static final KeyMapping OPEN_CONFIG_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
      "key.auto_music.open_config",
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_O,
      KeyMapping.Category.register(Identifier.fromNamespaceAndPath(AutoMusic.MOD_ID, "main"))
    ));

    @Override
    public void onInitializeClient() {
        MusicDirector.initialize();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Queued presses are drained every tick, so a press made while another screen is open
            // is thrown away rather than opening the settings later.
            while (OPEN_CONFIG_KEY.consumeClick()) {
                if (client.screen == null) {
                    // A null parent means closing the settings screen returns straight to the
                    // game.
                    client.setScreen(new AutoMusicConfigScreen(null));
                }
            }
        });
        // Camera overlay is drawn before the debug overlay, so debug text lands over it.
        HudElementRegistry.addLast(
          Identifier.fromNamespaceAndPath(AutoMusic.MOD_ID, "overlay"),
          (graphics, tickDelta) -> {
              CameraDirector.renderOverlay(graphics);
              DebugOverlay.render(graphics);
          }
        );
    }
}
