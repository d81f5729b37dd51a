/*
 * Drives the combat director through one host started with the gun mod listed, by posting damage
 * events, running host commands and reading the status line back. Each test rewrites the config
 * through config(), which keeps the CONFIG prefix so no health or time threshold holds a single
 * hit back. After every test the screen is closed and the music stopped, so the next one starts
 * from IDLE. The tests count time in ticks, and the death test runs last because of its order
 * value.
 */
package com.miradex.automusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ForgeCombatTest {
    /** Later keys win, so each test's settings follow these. */
    private static final String CONFIG = "{\"combatMusic\": \"tone\", \"minimumCombatSeconds\": 0, \"minimumTargetMaxHealth\": 0,"
            + " \"combatEndDelaySeconds\": 1, \"fadeOutSeconds\": 0, ";
    /**
     * Kept because the gun test checks startup output later, and marks taken in other tests no
     * longer cover it.
     */
    private static String startLog;

    @BeforeAll
    static void start() throws Exception {
        int mark = Host.logMark();
        // The "tacz" entry lists the gun mod as loaded, which the gun test relies on.
        Host.start(false, CONFIG + "\"enabled\": true}", "tacz");
        startLog = Host.logSince(mark);
    }

    @AfterEach
    void stop() throws Exception {
        // Escape closes any screen a test left open. The stop command returns the director to
        // IDLE, as the whitelist cases show, and one tick then passes.
        Host.run("escape", "/automusic stop", "tick");
    }

    private static void config(String settings) throws Exception {
        // Writes the file and runs the reload command. An empty settings string would leave a
        // dangling comma before the brace.
        Host.reload(CONFIG + settings + "}");
    }

    private static String state() throws Exception {
        // A status line such as "state=CANDIDATE, music=stopped, config=true" is split on commas,
        // and its first piece, "state=CANDIDATE", is returned.
        return Host.run("/automusic status").split(",")[0];
    }

    @Test
    void theLocalPlayerAsVictimDirectOrIndirectSourceStartsACandidate() throws Exception {
        config("\"conditionMode\": \"ANY\"");
        LocalPlayer player = Minecraft.getInstance().player;
        Mob zombie = new Mob(EntityType.byId("minecraft:zombie"), Minecraft.getInstance().level, 2, 64, 0, 20);
        Mob other = new Mob(EntityType.byId("minecraft:zombie"), Minecraft.getInstance().level, 3, 64, 0, 20);
        // A zombie hurt by another mob with no player involved must leave the state at IDLE.
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(zombie, new DamageSource(other, other)));
        assertEquals("state=IDLE", state(), "a fight between mobs");
        // The local player fills each of the two source slots in turn. The stop between them puts
        // the state back to IDLE, so each slot is checked on its own.
        for (DamageSource source : new DamageSource[]{new DamageSource(player, null), new DamageSource(null, player)}) {
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(zombie, source));
            assertEquals("state=CANDIDATE", state());
            Host.run("/automusic stop");
        }
        // The host's hurt command, given the spawned mob's number, must also leave a candidate,
        // this time without a hand-built event.
        Host.run("hurt " + Host.spawn("minecraft:zombie", 20) + " 1");
        assertEquals("state=CANDIDATE", state());
    }

    @Test
    void whitelistPatternsDecideWhichMobsCount() throws Exception {
        // Each row holds whitelistEnabled, the pattern list as JSON, the mob spawned and the state
        // expected. With the whitelist off any mob counts, and with it on and an empty list none
        // does. "minecraft:zom*" matches zombie_villager but not husk. " MINECRAFT:Husk " still
        // matches husk, so patterns are trimmed and case is ignored. "minecraft:husk" misses
        // husky, so a pattern with no star must match the whole id.
        String[][] cases = {
                {"false", "", "minecraft:zombie", "CANDIDATE"},
                {"true", "", "minecraft:zombie", "IDLE"},
                {"true", "\"*\"", "minecraft:zombie", "CANDIDATE"},
                {"true", "\"minecraft:*\"", "minecraft:zombie", "CANDIDATE"},
                {"true", "\"othermod:*\"", "minecraft:zombie", "IDLE"},
                {"true", "\"minecraft:zom*\"", "minecraft:zombie_villager", "CANDIDATE"},
                {"true", "\"minecraft:zom*\"", "minecraft:husk", "IDLE"},
                {"true", "\" MINECRAFT:Husk \"", "minecraft:husk", "CANDIDATE"},
                {"true", "\"minecraft:husk\"", "minecraft:husky", "IDLE"}};
        for (String[] c : cases) {
            config("\"conditionMode\": \"ANY\", \"whitelistEnabled\": " + c[0] + ", \"whitelistEntities\": [" + c[1] + "]");
            Host.run("attack " + Host.spawn(c[2], 20) + " 1");
            // The message joins the row, so a failure shows which case broke.
            assertEquals("state=" + c[3], state(), String.join(" ", c));
            Host.run("/automusic stop");
        }
    }

    @Test
    void entityMusicRulesPickTheTrackAndAnotherKindOfMobSwitchesIt() throws Exception {
        // The zombie's rule has a blank track, so the zombie falls back to combatMusic "tone",
        // which resolves to tone.mp3. The second rule catches the skeleton by its "skel*" pattern.
        // Debug mode puts the overlay up for the song check at the end.
        config("\"debugMode\": true, \"entityMusic\": [{\"entities\": [\"minecraft:zombie\"], \"music\": \" \"},"
                + " {\"entities\": [\"minecraft:husk\", \"minecraft:skel*\"], \"music\": \"tone.ogg\"}]");
        int mark = Host.logMark();
        Host.run("attack " + Host.spawn("minecraft:zombie", 20) + " 1", "tick");
        assertTrue(Host.logSince(mark).endsWith("Playing [javax]: " + Host.music().resolve("tone.mp3") + "\n"), "blank music is skipped");
        String skeleton = Host.spawn("minecraft:skeleton", 20);
        Host.run("attack " + skeleton + " 1");
        assertTrue(Host.logSince(mark).endsWith("Playing [javax]: " + Host.music().resolve("tone.ogg") + "\n"));
        mark = Host.logMark();
        // A second hit on the same skeleton logs nothing, so a track already playing is not
        // restarted.
        Host.run("attack " + skeleton + " 1");
        assertEquals("", Host.logSince(mark), "the same track goes on");
        assertTrue(Host.run("screen").contains("text \"song: tone.ogg\""));
    }

    @Test
    void candidateBecomesCombatWithTheMusicAndReturnsToIdle() throws Exception {
        // The settings are a one-second minimum and a two-second end delay. After one tick the
        // state is still CANDIDATE. The 22 ticks that follow pass the one second, at the game's 20
        // ticks a second, and give COMBAT with music. Fifty more pass the end delay.
        config("\"minimumCombatSeconds\": 1, \"combatEndDelaySeconds\": 2");
        Host.run("attack " + Host.spawn("minecraft:zombie", 20) + " 1", "tick");
        assertEquals("state=CANDIDATE, music=stopped, config=true\n", Host.run("/automusic status"));
        Host.run("tick 22");
        assertEquals("state=COMBAT, music=playing, config=true\n", Host.run("/automusic status"));
        Host.run("tick 50");
        assertEquals("state=IDLE, music=stopped, config=true\n", Host.run("/automusic status"), "faded out");
        // Once the mod's music has stopped, the game's own music plays again.
        assertTrue(Host.run("sound minecraft:music.game music").contains("played"));
    }

    @Test
    void candidateThatFailsAConditionDropsAfterFiveQuietSeconds() throws Exception {
        // The zombie's max health of 5 is under the minimum of 10, so the candidate never becomes
        // COMBAT. After 1 + 90 ticks, 4.55 seconds, it still holds. Sixteen more ticks make 107,
        // past five seconds, and it drops to IDLE.
        config("\"minimumTargetMaxHealth\": 10");
        Host.run("attack " + Host.spawn("minecraft:zombie", 5) + " 1", "tick 90");
        assertEquals("state=CANDIDATE", state());
        Host.run("tick 16");
        assertEquals("state=IDLE", state());
    }

    @Test
    void screensHoldTheTimersAndTheTitleScreenResets() throws Exception {
        config("\"minimumCombatSeconds\": 1, \"combatEndDelaySeconds\": 2");
        // The 30 ticks spent under the pause screen do not count. After escape and one tick the
        // candidate has run for only about two ticks, so 22 more are needed for COMBAT. Opening
        // the title screen then clears the state and the music together.
        Host.run("attack " + Host.spawn("minecraft:zombie", 20) + " 1", "open pause", "tick 30", "escape", "tick");
        assertEquals("state=CANDIDATE", state());
        Host.run("tick 22");
        assertEquals("state=COMBAT", state());
        Host.run("open title", "tick");
        assertEquals("state=IDLE, music=stopped, config=true\n", Host.run("/automusic status"));
    }

    @Test
    void vanillaMusicIsCancelledWhileTheModsMusicPlaysWithSuppressionOn() throws Exception {
        // Before any combat the game music plays. During the test track it is cancelled while a
        // block sound still plays, so only music is held back. With suppressVanillaMusic off, the
        // game music plays over the test track.
        assertTrue(Host.run("sound minecraft:music.game music").contains("played"));
        Host.run("/automusic test combat");
        assertTrue(Host.run("sound minecraft:music.game music").contains("cancelled"));
        assertTrue(Host.run("sound minecraft:block.stone.break blocks").contains("played"));
        config("\"suppressVanillaMusic\": false");
        Host.run("/automusic test combat");
        assertTrue(Host.run("sound minecraft:music.game music").contains("played"));
    }

    @Test
    void combatForcesRainThatSilencesTheExtinguishSounds() throws Exception {
        config("\"weatherEnabled\": true");
        Host.run("tick 40");
        // The host's output for that tick reports the rain level. The extinguish sound still plays
        // on this tick and is cancelled only from the next one, while a hostile mob's sound still
        // plays.
        assertTrue(Host.run("attack " + Host.spawn("minecraft:zombie", 20) + " 1", "tick").contains("Rain: 12%"));
        assertTrue(Host.run("sound minecraft:block.fire.extinguish blocks").contains("played"));
        Host.run("tick");
        assertTrue(Host.run("sound minecraft:block.fire.extinguish blocks").contains("cancelled"));
        assertTrue(Host.run("sound minecraft:entity.generic.extinguish_fire blocks").contains("cancelled"));
        assertTrue(Host.run("sound minecraft:entity.zombie.ambient hostile").contains("played"));
    }

    @Test
    void gunModEventsReachTheDirectorAsAttacksOrDamage() throws Exception {
        // Reads the startup log captured in start(), where "tacz" was listed.
        assertTrue(startLog.contains("TACZ detected, gun combat detection enabled"));
        config("\"conditionMode\": \"ANY\"");
        String mob = Host.spawn("minecraft:zombie", 20);
        // The shot event is posted but names no target, so nothing starts.
        assertTrue(Host.run("gun shoot " + mob).contains("posted"));
        assertEquals("state=IDLE", state(), "a shot names no target");
        // Hurt and kill each start a candidate on their own, with a stop between them to return to
        // IDLE.
        for (String action : new String[]{"hurt", "kill"}) {
            Host.run("gun " + action + " " + mob);
            assertEquals("state=CANDIDATE", state(), action);
            Host.run("/automusic stop");
        }
        Mob husk = new Mob(EntityType.byId("minecraft:husk"), Minecraft.getInstance().level, 2, 64, 0, 20);
        // Posted directly with the local player and a husk built here. The message calls this the
        // player shot by a mob.
        MinecraftForge.EVENT_BUS.post(new EntityHurtByGunEvent(Minecraft.getInstance().player, husk));
        assertEquals("state=CANDIDATE", state(), "shot by a mob");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void deathResetsEverything() throws Exception {
        // The CONFIG prefix kept by every earlier reload holds the minimum combat time at zero, so
        // one hit and one tick reach COMBAT.
        String mob = Host.spawn("minecraft:zombie", 20);
        Host.run("attack " + mob + " 1", "tick");
        assertEquals("state=COMBAT", state());
        // A hit of 100 on the zombie, followed by one tick, must bring back IDLE with the music
        // stopped.
        Host.run("hurt " + mob + " 100", "tick");
        assertEquals("state=IDLE, music=stopped, config=true\n", Host.run("/automusic status"));
    }
}
