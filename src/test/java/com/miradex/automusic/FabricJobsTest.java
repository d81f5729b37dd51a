/*
 * Covers the client's commands, key binding and screens through the scripted host. Each test sends
 * input lines with Host.run and checks the text it returns: screen changes, drawn text and
 * buttons, tooltips and command replies. Some tests also check the config file on disk or the log.
 * The host starts with CONFIG, and Host.reset runs with CONFIG after every test. Tests that add
 * tracks or edit settings work through the same music folder and config file.
 */
package com.miradex.automusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FabricJobsTest {
    /**
     * Written as is, so after cancelled edits the file must still equal this string exactly.
     */
    private static final String CONFIG = "{\"combatMusic\": \"tone.mp3\", \"minimumCombatSeconds\": 0, \"fadeOutSeconds\": 0}";
    /**
     * The exact status reply with nothing playing, newline included.
     */
    private static final String IDLE = "state=IDLE, music=false, player=none, config=true\n";

    @BeforeAll
    static void start() throws Exception {
        Host.start(true, CONFIG);
    }

    @AfterEach
    void reset() throws Exception {
        Host.reset(CONFIG);
    }

    @Test
    void keyOOpensSettingsOnlyWithNoScreenOpen() throws Exception {
        // The O key opens settings only with no screen open. A press made over the pause screen is
        // ignored and is not replayed when that screen closes.
        assertTrue(Host.run("key o", "tick").contains("Screen: Auto Music Settings"));
        Host.run("escape", "open pause");
        assertFalse(Host.run("key o", "tick").contains("Screen:"));
        assertInstanceOf(PauseScreen.class, Minecraft.getInstance().screen);
        assertFalse(Host.run("escape", "tick").contains("Screen:"), "the press was dropped");
    }

    @Test
    void statusPrintsStateMusicAndConfigFlag() throws Exception {
        assertEquals(IDLE, Host.run("/automusic status"));
        assertTrue(Host.run("/automusic nothing").startsWith("Unknown or incomplete command"));
    }

    @Test
    void reloadRereadsTheFileEditedOnDisk() throws Exception {
        // The file is edited directly, so the debug overlay appears only after reload rereads it.
        Host.writeConfig(CONFIG.replace("}", ", \"debugMode\": true}"));
        assertEquals("Auto Music config reloaded\n", Host.run("/automusic reload"));
        assertTrue(Host.run("screen").contains("Auto Music Debug"));
    }

    @Test
    void configLibraryAndInfoCommandsOpenTheirScreens() throws Exception {
        assertTrue(Host.run("/automusic config").contains("Screen: Auto Music Settings"));
        assertTrue(Host.run("/automusic library").contains("Screen: Music Library"));
        assertTrue(Host.run("/automusic info").contains("Screen: About Auto Music"));
        // Escape from the info screen goes back to the library screen that was opened before it.
        assertTrue(Host.run("escape").contains("Screen: Music Library"));
    }

    @Test
    void stopEndsTheMusicAndReturnsToIdle() throws Exception {
        Host.run("/automusic test combat");
        assertTrue(Host.run("/automusic status").contains("music=true"));
        assertEquals("Auto Music stopped\n", Host.run("/automusic stop"));
        assertEquals(IDLE, Host.run("/automusic status"));
    }

    @Test
    void testCombatPlaysTheCombatMusicUnderTheManualOverride() throws Exception {
        int mark = Host.logMark();
        Path javaSoundOutput = Path.of("/tmp/auto_music_pcm.raw");
        // The file is deleted first, so the size check counts only this test's Java Sound output.
        Files.deleteIfExists(javaSoundOutput);
        Host.run("sound minecraft:music.game music");
        assertTrue(Host.run("/automusic test combat", "tick").contains("Vanilla music stopped: minecraft:music.game"));
        assertTrue(Host.logSince(mark).contains("Playing contextual music: " + Host.music().resolve("tone.mp3")));
        // More than 50,000 bytes within 3 s shows that the track is being written through Java
        // Sound.
        assertTrue(Host.within(3000, () -> javaSoundOutput.toFile().length() > 50_000), "Java Sound plays it");
        // An attack makes a candidate, but the override keeps tick from moving it on.
        Host.run("attack " + Host.spawn("minecraft:zombie", 20) + " 1", "tick 3");
        assertTrue(Host.run("/automusic status").startsWith("state=CANDIDATE, music=true"));
    }

    @Test
    void debugCommandsFlipAndSaveDebugModeAndShowTheOverlay() throws Exception {
        // With no argument, debug flips the flag, while on and off set it. Each change is saved to
        // the config file.
        assertEquals("Auto Music debug: on\n", Host.run("/automusic debug"));
        assertTrue(Host.config().contains("\"debugMode\": true"));
        // With debug on, a creeper hit for 3 shows the state, target type and reason in the
        // overlay.
        Host.run("attack " + Host.spawn("minecraft:creeper", 20) + " 3", "tick");
        String overlay = Host.run("screen");
        assertTrue(overlay.contains("text \"state: COMBAT\""), overlay);
        assertTrue(overlay.contains("text \"target: minecraft:creeper\""), overlay);
        assertTrue(overlay.contains("text \"reason: player attack\""), overlay);
        assertEquals("Auto Music debug: off\n", Host.run("/automusic debug off"));
        assertFalse(Host.run("screen").contains("Auto Music Debug"));
        assertEquals("Auto Music debug: on\n", Host.run("/automusic debug on"));
        assertEquals("Auto Music debug: off\n", Host.run("/automusic debug"));
        assertTrue(Host.config().contains("\"debugMode\": false"));
    }

    @Test
    void settingsScreenSavesNormalizedValuesAndKeepsOldOnesForBadText() throws Exception {
        // The fields are typed by their index and then the mode and loop buttons are clicked.
        Host.run("/automusic config", "type 1   tone.ogg", "type 2 abc", "type 3  5", "type 6 100", "type 7 150",
                "type 8 12.5", "click Conditions", "click Loop");
        assertTrue(Host.run("click Save").contains("Screen closed"));
        // Bad text such as abc keeps the old value, and the padded file name is trimmed.
        // Out-of-range numbers are clamped, so 100 and 150 come back as 64 and 1, while 12.5 is
        // saved as 0.125.
        AutoMusicConfig saved = AutoMusicConfig.load();
        assertEquals("tone.ogg", saved.combatMusic);
        assertEquals(10f, saved.minimumTargetMaxHealth);
        assertEquals(0, saved.minimumCombatSeconds);
        assertEquals(64f, saved.enemySearchRadius);
        assertEquals(1f, saved.minimumTargetHealthRatio);
        assertEquals(0.125f, saved.maximumPlayerHealthRatio);
        assertEquals("ANY", saved.conditionMode);
        assertFalse(saved.loop);
    }

    @Test
    void settingsScreenDropsEditsOnCancelAndEscapeAndOpensLibraryAndInfo() throws Exception {
        Host.run("/automusic config", "type 1 other.mp3", "click Loop", "click Cancel");
        Host.run("/automusic config", "type 1 other.mp3", "escape");
        // Neither Cancel nor Escape writes anything, so the file still holds CONFIG exactly.
        assertEquals(CONFIG, Host.config());
        assertTrue(Host.run("/automusic config", "screen").contains("text \"Combat music file\" at 165,16"));
        assertTrue(Host.run("click Music library").contains("Screen: Music Library"));
        assertTrue(Host.run("click Back").contains("Screen: Auto Music Settings"));
        assertTrue(Host.run("click Info").contains("Screen: About Auto Music"));
        Host.run("click Back");
        // Given coordinates, screen also reports the tooltip under that point: here the music
        // field and the Save button.
        assertTrue(Host.run("screen 170 30").contains("tooltip \"File name in config/auto_music/music that plays in a fight.\""));
        assertTrue(Host.run("screen 330 255").contains("tooltip \"Save the settings and close.\""));
    }

    @Test
    void libraryPagesSelectsPreviewsUsesAndRescans() throws Exception {
        // Ten copies of tone.ogg plus a text file. Page 1 ends at t09, tone.ogg is on page 2, and
        // notes.txt is never listed.
        for (int i = 1; i <= 10; i++) {
            Host.addTrack("tone.ogg", String.format("t%02d.ogg", i));
        }
        Files.writeString(Host.music().resolve("notes.txt"), "not music");
        String first = Host.run("/automusic library", "screen");
        assertTrue(first.contains("button \"t09.ogg\"") && !first.contains("t10.ogg") && first.contains("Page 1 of 2"), first);
        // Pressing Next twice still shows page 2 of 2, so Next stops at the last page.
        String second = Host.run("click Next", "click Next", "screen");
        assertTrue(second.contains("button \"tone.ogg\"") && second.contains("Page 2 of 2") && !second.contains("notes"), second);
        // The selected track's button is drawn with a "> " prefix.
        assertTrue(Host.run("click Previous", "click t01", "screen").contains("button \"> t01.ogg\""));
        Host.run("click Preview", "tick 2");
        assertTrue(Host.run("/automusic status").contains("music=true"), "a preview plays with the screen open");
        Host.run("click Stop preview");
        assertTrue(Host.run("/automusic status").contains("music=false"));
        Host.addTrack("tone.ogg", "a-new.ogg");
        // A file added while the screen is open stays hidden until Refresh rescans the folder.
        assertFalse(Host.run("screen").contains("a-new.ogg"));
        assertTrue(Host.run("click Refresh", "screen").contains("button \"a-new.ogg\""));
        // Use saves the selection as combatMusic and closes the screen.
        assertTrue(Host.run("click t01", "click Use").contains("Screen closed"));
        assertTrue(Host.config().contains("\"combatMusic\": \"t01.ogg\""));
        Host.run("/automusic library");
        // When the library is opened by command, Back closes it instead of returning to settings.
        assertTrue(Host.run("click Back").contains("Screen closed"));
    }

    @Test
    void infoScreenShowsItsEightLinesAndBackReturns() throws Exception {
        String info = Host.run("/automusic config", "click Info", "screen");
        assertTrue(info.contains("text \"Auto Music plays your own music while a fight lasts.\""));
        assertTrue(info.contains("text \"/automusic config, library, info, debug, debug on, debug off\""));
        // Counting lines that start with "text " gives the title plus the eight info lines.
        assertEquals(9, info.lines().filter(line -> line.startsWith("text ")).count(), "the title and eight lines");
        assertTrue(Host.run("click Back").contains("Screen: Auto Music Settings"));
    }

    @Test
    void musicPathOutsideTheMusicFolderIsRefused() throws Exception {
        // The track exists but sits beside the music folder and is named with ../. The player must
        // refuse it and log the rejection, and no music plays.
        Files.copy(Host.music().resolve("tone.mp3"), Host.music().resolveSibling("outside.mp3"));
        Host.writeConfig("{\"combatMusic\": \"../outside.mp3\"}");
        int mark = Host.logMark();
        Host.run("/automusic reload", "/automusic test combat");
        assertTrue(Host.logSince(mark).contains("Rejected music path outside music directory: ../outside.mp3"));
        assertTrue(Host.run("/automusic status").contains("music=false"));
    }
}
