/*
 * Starts a host with no config and no extra mods, then checks the mod's startup. It looks for the
 * load log, a config file the mod writes itself with native audio off, the music folder, the idle
 * status, the O key, and that gun events go unheard without the gun mod.
 */
package com.miradex.automusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

class ForgeStartTest {
    @Test
    void startConstructsTheModRunsClientSetupAndRegistersTheKeyWithoutTheGunMod() throws Exception {
        int mark = Host.logMark();
        // With a null config, Host writes no file and adds no tracks, so what is found afterwards
        // comes from the mod.
        assertTrue(Host.start(false, null).contains("Joined a world (Forge)"));
        String log = Host.logSince(mark);
        assertTrue(log.contains("Auto Music Forge 1.20.1 loaded"));
        assertFalse(log.contains("TACZ"));
        assertTrue(Files.readString(Host.gameDir.resolve("config/auto_music.json")).contains("\"nativeAudioEngine\": false"));
        assertTrue(Files.isDirectory(Host.music()));
        assertEquals("state=IDLE, music=stopped, config=true\n", Host.run("/automusic status"));

        assertTrue(Host.run("key o", "tick", "escape").contains("Screen: Auto Music Settings"), "the key is registered");
        Minecraft minecraft = Minecraft.getInstance();
        Mob zombie = new Mob(EntityType.byId("minecraft:zombie"), minecraft.level, 2, 64, 0, 20);
        // Posted straight on the bus with no gun mod listed, the event does not move the state off
        // IDLE.
        MinecraftForge.EVENT_BUS.post(new EntityHurtByGunEvent(zombie, minecraft.player));
        assertTrue(Host.run("tick", "/automusic status").startsWith("state=IDLE"), "no gun listener without the gun mod");
        assertTrue(Host.run("spawn minecraft:zombie 20", "gun hurt 1").endsWith("The gun mod is not loaded\n"));
    }
}
