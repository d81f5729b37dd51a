/*
 * Checks the mod's commands, its key, its screens and the config they store, on one host started
 * with no extra mods and a complete CONFIG. After each test reset() closes every screen, writes
 * CONFIG back, reloads it and stops the music, so tests may change the file freely. Screens are
 * driven through host lines such as "click", "type" and "screen". saved() reads the config back to
 * check what a command or screen wrote. Track copies added to the music folder stay there for
 * later tests of the class unless a test deletes them.
 */
package com.miradex.automusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ForgeJobsTest {
    /**
     * Complete JSON, unlike the combat test's prefix. The cancel check compares the file's text to
     * this string exactly.
     */
    private static final String CONFIG = "{\"combatMusic\": \"tone\", \"minimumCombatSeconds\": 0, \"fadeOutSeconds\": 0}";

    @BeforeAll
    static void start() throws Exception {
        Host.start(false, CONFIG);
    }

    @AfterEach
    void reset() throws Exception {
        Host.reset(CONFIG);
    }

    /**
     * Loads the config anew on each call, so assertions see what was last written.
     */
    private static AutoMusicConfig saved() {
        return AutoMusicConfig.load();
    }

    @Test
    void keyOOpensTheSettingsScreenOnlyWithNoScreenOpen() throws Exception {
        // The O key opens settings only when no screen is open. The same key under the pause
        // screen opens nothing, and the trailing escape and tick close whatever is up.
        assertTrue(Host.run("key o", "tick").contains("Screen: Auto Music Settings"));
        Host.run("escape", "open pause");
        assertFalse(Host.run("key o", "tick", "escape", "tick").contains("Screen: Auto Music"));
    }

    @Test
    void commandsDoWhatTheirFeedbackSays() throws Exception {
        assertEquals("state=IDLE, music=stopped, config=true\n", Host.run("/automusic status"));
        int mark = Host.logMark();
        // combatMusic "tone" plays tone.mp3 through the javax path while native audio is off.
        assertEquals("Auto Music test started\n", Host.run("/automusic test combat"));
        assertTrue(Host.logSince(mark).contains("Playing [javax]: " + Host.music().resolve("tone.mp3")));
        assertTrue(Host.run("/automusic status").contains("music=playing"));
        assertEquals("Auto Music stopped\n", Host.run("/automusic stop"));
        assertTrue(Host.run("/automusic status").contains("music=stopped"));

        // A new file with native audio on, which reload picks up without restarting the host.
        Host.writeConfig("{\"combatMusic\": \"tone.ogg\", \"nativeAudioEngine\": true}");
        assertEquals("Auto Music config reloaded\n", Host.run("/automusic reload"));
        // The host's OpenAL output goes to this file. Deleting it first makes the size check below
        // measure this run only.
        Path openAlOutput = Path.of("/tmp/auto_music_openal.wav");
        Files.deleteIfExists(openAlOutput);
        Host.run("/automusic test combat");
        // The mark from the start of the test is reused, so this search also covers the earlier
        // output.
        assertTrue(Host.logSince(mark).contains("Playing [native]: " + Host.music().resolve("tone.ogg")));
        // Waits up to three seconds for more than 100,000 bytes to be written.
        assertTrue(Host.within(3000, () -> openAlOutput.toFile().length() > 100_000), "OpenAL plays it");

        // With no argument, debug flips from off to on. Every form writes its result to the file,
        // as saved() shows.
        assertEquals("Auto Music debug toggled\n", Host.run("/automusic debug"));
        assertTrue(saved().debugMode);
        assertEquals("Auto Music debug: off\n", Host.run("/automusic debug off"));
        assertFalse(saved().debugMode);
        assertEquals("Auto Music debug: on\n", Host.run("/automusic debug on"));
        assertTrue(saved().debugMode);
    }

    @Test
    void musicNamesResolveInsideTheMusicFolderOnly() throws Exception {
        Path track = Host.music().resolve("tone.ogg");
        Files.createDirectories(Host.music().resolve("sub"));
        // The copies put real files where each refused name would point, so a refusal shows the
        // name was blocked rather than just missing.
        for (String copy : List.of("sub/deep.ogg", "sub\\deep.ogg", "a:b.ogg", "../outside.ogg")) {
            Files.copy(track, Host.music().resolve(copy));
        }
        // Names with a parent step, a slash, a backslash or a colon are refused when given without
        // an extension, and "../outside.ogg" is refused with one.
        for (String refused : List.of("../outside", "../outside.ogg", "sub/deep", "sub\\deep", "a:b")) {
            int mark = Host.logMark();
            // Backslashes are doubled so the JSON string keeps a single one.
            Host.writeConfig("{\"combatMusic\": \"" + refused.replace("\\", "\\\\") + "\"}");
            Host.run("/automusic reload", "/automusic test combat");
            assertTrue(Host.logSince(mark).contains("Music file not found for: " + refused), refused);
        }
        int mark = Host.logMark();
        // "sub/deep.ogg", written with its extension, plays from the subfolder.
        Host.writeConfig("{\"combatMusic\": \"sub/deep.ogg\"}");
        Host.run("/automusic reload", "/automusic test combat");
        assertTrue(Host.logSince(mark).contains("Playing [javax]: " + Host.music().resolve("sub/deep.ogg")));
    }

    @Test
    void configLibraryAndInfoCommandsOpenTheirScreens() throws Exception {
        // Each command opens its screen. Back from the About screen returns to Music Library, the
        // screen that was open before it.
        assertTrue(Host.run("/automusic config").contains("Screen: Auto Music Settings"));
        assertTrue(Host.run("/automusic library").contains("Screen: Music Library"));
        assertTrue(Host.run("/automusic info").contains("Screen: About Auto Music"));
        assertTrue(Host.run("click Back").contains("Screen: Music Library"));
    }

    @Test
    void debugOverlayShowsTheDirectorsSnapshot() throws Exception {
        // The overlay appears only once debug is on. A test play sets the music and the song but
        // leaves the director's state at IDLE.
        assertFalse(Host.run("screen").contains("Auto Music Forge Debug"));
        String overlay = Host.run("/automusic debug on", "/automusic test combat", "screen");
        assertTrue(overlay.contains("text \"Auto Music Forge Debug\""), overlay);
        assertTrue(overlay.contains("text \"state: IDLE\""), overlay);
        assertTrue(overlay.contains("text \"music: playing\""), overlay);
        assertTrue(overlay.contains("text \"song: tone\""), overlay);
    }

    @Test
    void settingsScreenSavesFieldsAndTogglesOnSaveOnly() throws Exception {
        // Cancel after a typed name and a toggled button leaves the file exactly as CONFIG.
        Host.run("/automusic config", "type 1 other", "click Native audio", "click Cancel");
        assertEquals(CONFIG, Host.config());
        // Field 1's " boss " is trimmed to "boss". The "x" in field 2 is not a number and leaves
        // 10. Field 7 takes a percentage, so 35 becomes 0.35, and field 9's -4 is stored as 0.
        // Each button flips one setting, and Conditions sets the mode to ANY.
        Host.run("/automusic config", "type 1  boss ", "type 2 x", "type 4 2.5", "type 7 35", "type 9 -4",
                "click Native audio", "click Mute game music", "click Combat rain", "click Conditions", "click Save");
        AutoMusicConfig saved = saved();
        assertEquals("boss", saved.combatMusic);
        assertEquals(10f, saved.minimumTargetMaxHealth);
        assertEquals(2.5f, saved.minimumDamageDealt);
        assertEquals(0.35f, saved.minimumTargetHealthRatio);
        assertEquals(0, saved.combatEndDelaySeconds);
        assertTrue(saved.nativeAudioEngine);
        assertFalse(saved.suppressVanillaMusic);
        assertFalse(saved.weatherEnabled);
        assertEquals("ANY", saved.conditionMode);

        // Edits not yet saved stay while another screen is open; a track that the library stores
        // replaces the music name.
        Host.run("/automusic config", "type 1 other", "type 2 30", "click Loop", "click Whitelist", "escape", "click Save");
        assertEquals("other", saved().combatMusic);
        assertEquals(30f, saved().minimumTargetMaxHealth);
        assertFalse(saved().loop);
        // The library stores "a", the name without its extension, and the typed 40 survives the
        // visit. The copy is deleted before the asserts so later tests do not see it.
        Host.addTrack("tone.ogg", "a.ogg");
        Host.run("/automusic config", "type 2 40", "click Music library", "click a.ogg", "click Use", "click Save");
        Files.delete(Host.music().resolve("a.ogg"));
        assertEquals("a", saved().combatMusic);
        assertEquals(40f, saved().minimumTargetMaxHealth);
    }

    @Test
    void settingsScreenButtonsOpenTheOtherScreensAndFieldsShowTooltips() throws Exception {
        Host.run("/automusic config");
        // Each button leaves the settings screen, and escape comes back to it.
        for (String button : List.of("Whitelist", "Music library", "Entity music", "Info")) {
            assertFalse(Host.run("click " + button).contains("Screen: Auto Music Settings"));
            assertTrue(Host.run("escape").contains("Screen: Auto Music Settings"), button);
        }
        // Given a mouse position, the screen line also reports the tooltip at that point, here for
        // the music-name field and the native audio button.
        assertTrue(Host.run("screen 170 30").contains("tooltip \"File name in config/auto_music/music that\""));
        assertTrue(Host.run("screen 330 222").contains("tooltip \"Play through OpenAL instead of Java\""));
        String screen = Host.run("screen");
        // Save is 310 pixels wide, and the hint line sits just below it.
        assertTrue(screen.contains("button \"Save\" at 165,318 310x20"), screen);
        assertTrue(screen.contains("text \"A value of 0 turns its condition off.\" at 209,344"), "under Save: " + screen);
    }

    @Test
    void whitelistScreenAddsSeveralNamesRemovesAndCopiesSavingEachChange() throws Exception {
        // Each whitelist action is saved at once, without a Save button. The first click turns
        // whitelisting on.
        Host.run("/automusic config", "click Whitelist");
        Host.run("click Whitelist: Off");
        assertTrue(saved().whitelistEnabled);
        // Ids split on commas and runs of spaces, and repeats are dropped, so three names give two
        // entries. The next Add keeps the order and skips husk, which is already present.
        Host.run("type 1 minecraft:zombie, minecraft:husk  minecraft:zombie", "click Add");
        assertEquals(List.of("minecraft:zombie", "minecraft:husk"), saved().whitelistEntities);
        Host.run("type 1 minecraft:husk,minecraft:creeper", "click Add");
        assertEquals(List.of("minecraft:zombie", "minecraft:husk", "minecraft:creeper"), saved().whitelistEntities);
        // X removes the first entry, zombie. Clicking an entry then loads it into the field.
        Host.run("click X");
        assertEquals(List.of("minecraft:husk", "minecraft:creeper"), saved().whitelistEntities);
        assertTrue(Host.run("click minecraft:creeper", "screen").contains("field \"minecraft:creeper\""));
        // The hint is found by its grey colour, which ends each of its lines in the screen output.
        String hint = Host.run("screen").lines().filter(line -> line.endsWith("#AAAAAA")).toList().toString();
        assertTrue(hint.contains("text \"Separate ids with commas, spaces or new lines. Use * for every \""), hint);
    }

    @Test
    void entityMusicScreenAddsAppliesPreviewsAndDeletesSavingEachChange() throws Exception {
        // Add stores a new, empty rule at once.
        Host.run("/automusic config", "click Entity music", "click Add");
        assertEquals(1, saved().entityMusic.size());
        // Apply splits the ids as the whitelist does and trims the spaces off the track. The field
        // shows the ids joined back with ", ".
        Host.run("type 1 minecraft:zombie, minecraft:skeleton minecraft:husk", "type 2   tone.ogg", "click Apply");
        AutoMusicConfig.EntityMusicRule rule = saved().entityMusic.get(0);
        assertEquals(List.of("minecraft:zombie", "minecraft:skeleton", "minecraft:husk"), rule.entities);
        assertEquals("tone.ogg", rule.music);
        assertTrue(Host.run("screen").contains("field \"minecraft:zombie, minecraft:skeleton, minecraft:husk\""));
        // Preview shows as music=playing in the status, and Stop preview stops it.
        Host.run("click Preview", "tick");
        assertTrue(Host.run("/automusic status").contains("music=playing"));
        Host.run("click Stop preview");
        assertTrue(Host.run("/automusic status").contains("music=stopped"));
        // After a second Add and these clicks, Delete leaves one rule whose id list is empty. X
        // then removes that last rule.
        Host.run("click Add", "click > *");
        Host.run("click minecraft:zombie", "click Delete");
        assertEquals(1, saved().entityMusic.size());
        assertEquals(List.of(), saved().entityMusic.get(0).entities);
        Host.run("click X");
        assertEquals(0, saved().entityMusic.size());
    }

    @Test
    void libraryStoresTheNameWithoutExtensionAndFindsTheTrackIgnoringCase() throws Exception {
        // Eight copies, t1 to t8, join tone.mp3 and tone.ogg to make ten tracks over two pages.
        // t8.ogg is on the first page and tone.ogg is on the second.
        for (int i = 1; i <= 8; i++) {
            Host.addTrack("tone.ogg", "t" + i + ".ogg");
        }
        String first = Host.run("/automusic library", "screen");
        assertTrue(first.contains("Page 1 of 2") && first.contains("button \"t8.ogg\"") && !first.contains("tone.ogg"), first);
        assertTrue(first.contains("Combat track: tone\""), "tone.mp3 is listed");
        // The selected entry is shown with "> " in front.
        assertTrue(Host.run("click Next", "click tone.ogg", "screen").contains("button \"> tone.ogg\""));
        Host.run("click Preview", "tick");
        assertTrue(Host.run("/automusic status").contains("music=playing"));
        Host.run("click Stop preview");
        assertTrue(Host.run("/automusic status").contains("music=stopped"));
        // Use stores "tone", the name without its extension, and closes the screen.
        assertTrue(Host.run("click Use").contains("Screen closed"));
        assertEquals("tone", saved().combatMusic);
        // "TONE" is shown as written and not marked missing, so the lookup ignores case.
        Host.writeConfig("{\"combatMusic\": \"TONE\"}");
        assertTrue(Host.run("/automusic reload", "/automusic library", "screen").contains("text \"Combat track: TONE\""));
        // A file added while the screen is open stays unlisted until Refresh. Use then strips the
        // upper-case ".OGG" as well, storing "Boss".
        Host.addTrack("tone.ogg", "Boss.OGG");
        assertFalse(Host.run("screen").contains("Boss.OGG"));
        Host.run("click Refresh", "click Boss.OGG", "click Use");
        assertEquals("Boss", saved().combatMusic);
        // A name that matches no file is shown with "(not found)".
        Host.writeConfig("{\"combatMusic\": \"missing\"}");
        assertTrue(Host.run("/automusic reload", "/automusic library", "screen").contains("text \"Combat track: missing (not found)\""));
        assertTrue(Host.run("click Back").contains("Screen closed"));
    }

    @Test
    void infoScreenShowsItsTenLinesWrappedAndBackReturns() throws Exception {
        // At normal width the info screen draws the title and ten lines.
        String info = Host.run("/automusic config", "click Info", "screen");
        assertTrue(info.contains("Auto Music plays your own music while a fight lasts.\""));
        assertTrue(info.contains("Entity music rules pick a track for each kind of mob.\""));
        assertEquals(11, info.lines().filter(line -> line.startsWith("text ")).count(), "the title and ten lines");

        // A screen built with no parent and sized 180 by 300 wraps each line in two. It is
        // rendered with the mouse at -1,-1, off the screen, and the two halves start at different
        // x values, 15 and 12.
        ForgeInfoScreen narrow = new ForgeInfoScreen(null);
        narrow.init(Minecraft.getInstance(), 180, 300);
        GuiGraphics graphics = new GuiGraphics(180, 300);
        narrow.m_88315_(graphics, -1, -1, 0f);
        assertTrue(graphics.drawn().contains("text \"Auto Music plays your own\" at 15,34 #D8E8FF"), graphics.drawn().toString());
        assertTrue(graphics.drawn().contains("text \"music while a fight lasts.\" at 12,46 #D8E8FF"), graphics.drawn().toString());
        // Back on the info screen opened at the start of the test returns to settings.
        assertTrue(Host.run("click Back").contains("Screen: Auto Music Settings"));
    }
}
