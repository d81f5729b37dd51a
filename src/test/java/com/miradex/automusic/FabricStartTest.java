package com.miradex.automusic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;

class FabricStartTest {
    @Test
    void startRunsMainThenClientEntrypointAndCreatesConfigAndMusicFolder() throws Exception {
        int mark = Host.logMark();
        assertTrue(Host.start(true, null).contains("Joined a world (Fabric)"));
        assertTrue(Host.logSince(mark).contains("Auto Music loaded as a client-side mod"));
        assertTrue(KeyMapping.registered().stream().anyMatch(key -> key.getName().equals("key.auto_music.open_config")));
        assertTrue(Files.readString(Host.gameDir.resolve("config/auto_music.json")).contains("\"combatEndDelaySeconds\": 5"));
        assertTrue(Files.isDirectory(Host.music()));
        assertTrue(Host.run("/automusic status").contains("config=true"));
    }
}
