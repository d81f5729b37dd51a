/*
 * Loads auto_music.json from a temporary game folder set through FMLPaths and checks how
 * AutoMusicConfig.load clamps, trims and drops entries. It also checks that save and a second load
 * keep the normalized values, and that a file that fails to parse is rewritten with defaults.
 * gameDirectory sets the folder once, and each test writes the file before loading it.
 */
package com.miradex.automusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutoMusicConfigTest {
    private static Path file;

    @BeforeAll
    static void gameDirectory() throws Exception {
        Path gameDir = Files.createTempDirectory("auto-music-config");
        // load and save resolve config/auto_music.json under this folder.
        FMLPaths.loadAbsolutePaths(gameDir);
        file = gameDir.resolve("config/auto_music.json");
        Files.createDirectories(file.getParent());
    }

    @Test
    void loadsNormalizesAndSavesBack() throws Exception {
        Files.writeString(file, """
                {"volume": 1.5, "enemySearchRadius": 100, "minimumEnemyCount": -3, "conditionMode": "any",
                 "combatMusic": null, "whitelistEntities": [" minecraft:zombie ", null, " "],
                 "entityMusic": [null, {"entities": [" minecraft:husk ", "", null], "music": " boss.ogg "}, {"music": null}]}
                """);
        // Expected results: volume 1.5 becomes 1, radius 100 becomes 64, count -3 becomes 0, and
        // mode any becomes ANY. A null music becomes "". The null whitelist entry is dropped while
        // " " stays as "". In entityMusic the null entry is dropped, leaving two.
        AutoMusicConfig config = AutoMusicConfig.load();
        assertEquals(1f, config.volume);
        assertEquals(64f, config.enemySearchRadius);
        assertEquals(0, config.minimumEnemyCount);
        assertEquals("ANY", config.conditionMode);
        assertEquals("", config.combatMusic);
        assertEquals(List.of("minecraft:zombie", ""), config.whitelistEntities);
        assertEquals(2, config.entityMusic.size());
        assertEquals(List.of("minecraft:husk"), config.entityMusic.get(0).entities);
        assertEquals("boss.ogg", config.entityMusic.get(0).music);
        assertEquals(List.of(), config.entityMusic.get(1).entities);
        assertEquals("", config.entityMusic.get(1).music);

        // A radius of 2 is raised to 4 by normalize and keeps that value through save and reload.
        config.enemySearchRadius = 2f;
        config.normalize();
        config.save();
        AutoMusicConfig reread = AutoMusicConfig.load();
        assertEquals(4f, reread.enemySearchRadius);
        assertEquals("ANY", reread.conditionMode);
        assertEquals("boss.ogg", reread.entityMusic.get(0).music);
    }

    @Test
    void unknownModeFallsBackToAll() throws Exception {
        // An unknown mode falls back to ALL, and a negative volume is clamped to 0.
        Files.writeString(file, "{\"conditionMode\": \"most\", \"volume\": -1}");
        AutoMusicConfig config = AutoMusicConfig.load();
        assertEquals("ALL", config.conditionMode);
        assertEquals(0f, config.volume);
    }

    @Test
    void fileThatFailsToParseIsReplacedByDefaults() throws Exception {
        // The JSON is cut off mid-object, so load returns defaults (volume 1, end delay 5) and
        // writes them back to the file.
        Files.writeString(file, "{\"volume\": 0.5, \"enabled\": ");
        AutoMusicConfig config = AutoMusicConfig.load();
        assertEquals(1f, config.volume);
        assertEquals(5, config.combatEndDelaySeconds);
        assertTrue(Files.readString(file).contains("\"combatEndDelaySeconds\": 5"));
    }
}
