/*
 * Starts the host with no config and checks the first-run effects: the load message is logged, the
 * O key opens settings, a default config is written with a 5 s end delay, the music folder is
 * created, and status reports config=true.
 */
package com.miradex.automusic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FabricStartTest {
    @Test
    void startRunsMainThenClientEntrypointAndCreatesConfigAndMusicFolder() throws Exception {
        int mark = Host.logMark();
        assertTrue(Host.start(true, null).contains("Joined a world (Fabric)"));
        assertTrue(Host.logSince(mark).contains("Auto Music loaded as a client-side mod"));
        assertTrue(Host.run("key o", "tick", "escape").contains("Screen: Auto Music Settings"), "the key is registered");
        assertTrue(Files.readString(Host.gameDir.resolve("config/auto_music.json")).contains("\"combatEndDelaySeconds\": 5"));
        assertTrue(Files.isDirectory(Host.music()));
        assertTrue(Host.run("/automusic status").contains("config=true"));
    }
}
