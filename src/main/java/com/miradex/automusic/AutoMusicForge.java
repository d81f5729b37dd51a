/*
 * Entry point of the Forge mod; its constructor only logs a line. A client-only subscriber nested
 * on the mod event bus defers ClientEvents.initialize through enqueueWork during client setup. It
 * also hands key-mapping registration to ForgeClientUi.
 */
package com.miradex.automusic;

import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

@Mod(AutoMusicForge.MOD_ID)
public final class AutoMusicForge {
    public static final String MOD_ID = "auto_music";
    public static final Logger LOGGER = LogUtils.getLogger();

    public AutoMusicForge() {
        LOGGER.info("Auto Music Forge 1.20.1 loaded");
    }

    @Mod.EventBusSubscriber(modid = MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ClientBootstrap {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(ClientEvents::initialize);
        }

        @SubscribeEvent
        public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
            ForgeClientUi.registerKeyMappings(event);
        }
    }
}
