/*
 * Runs the combat state machine through the scripted client host. Each test reloads settings on
 * top of CONFIG, spawns zombies, sends attack, hurt, sound and tick lines, and checks the start of
 * the /automusic status reply. After each test the host escapes any screen, stops the music and
 * ticks once. deathResetsEverything carries Order(Integer.MAX_VALUE), so under OrderAnnotation the
 * unannotated tests come before it.
 */
package com.miradex.automusic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricCombatTest {
    /** Later keys win, so each test's settings follow these. */
    private static final String CONFIG = "{\"combatMusic\": \"tone.mp3\", \"minimumCombatSeconds\": 0, \"minimumTargetMaxHealth\": 0,"
            + " \"combatEndDelaySeconds\": 1, \"fadeOutSeconds\": 0, ";

    @BeforeAll
    static void start() throws Exception {
        // Starts the host with music enabled, using CONFIG closed off with its own last key.
        Host.start(true, CONFIG + "\"enabled\": true}");
    }

    @AfterEach
    void stop() throws Exception {
        Host.run("escape", "/automusic stop", "tick");
    }

    private static void config(String settings) throws Exception {
        // CONFIG ends in a comma, so settings must be non-empty key-value pairs; the closing brace
        // is added here.
        Host.reload(CONFIG + settings + "}");
    }

    private static String spawn(int maxHealth) throws Exception {
        return Host.spawn("minecraft:zombie", maxHealth);
    }

    private static String status() throws Exception {
        return Host.run("/automusic status");
    }

    @Test
    void attackLeadsThroughCandidateToCombatAndBackToIdleInAllMode() throws Exception {
        // Settings here are a 1 s minimum, a 10 max-health floor and a 2 s end delay. The
        // 20-health zombie passes the floor. The fight stays CANDIDATE until 22 more ticks (just
        // over 1 s at 20 ticks a second) make it COMBAT, and 50 idle ticks then end it.
        config("\"minimumCombatSeconds\": 1, \"minimumTargetMaxHealth\": 10, \"combatEndDelaySeconds\": 2");
        String mob = spawn(20);
        // Vanilla game music is started so the test can check that it is stopped while the fight
        // is only a candidate.
        Host.run("sound minecraft:music.game music", "attack " + mob + " 2");
        assertTrue(Host.run("tick").contains("Vanilla music stopped: minecraft:music.game"), "held off in CANDIDATE");
        assertTrue(status().startsWith("state=CANDIDATE, music=false"));
        Host.run("tick 22");
        assertTrue(status().startsWith("state=COMBAT, music=true"));
        Host.run("sound minecraft:music.game music");
        assertTrue(Host.run("tick").contains("Vanilla music stopped"), "held off in COMBAT");
        Host.run("tick 50");
        assertTrue(status().startsWith("state=IDLE, music=false"));
    }

    @Test
    void candidateThatFailsAConditionTimesOut() throws Exception {
        // A 5-health zombie fails the 10 floor, so the candidate waits for the 1 s timeout. 5
        // ticks leave it CANDIDATE, and 20 more end it.
        config("\"minimumTargetMaxHealth\": 10, \"combatTimeoutSeconds\": 1");
        Host.run("attack " + spawn(5) + " 1", "tick 5");
        assertTrue(status().startsWith("state=CANDIDATE"));
        Host.run("tick 20");
        assertTrue(status().startsWith("state=IDLE"));
    }

    @Test
    void anyModeStartsOnTheFirstConditionMetAndCountsDamageOverHits() throws Exception {
        // ANY with a 5-damage floor: a 3-damage hit stays CANDIDATE, and a second hit totals 6 and
        // starts COMBAT.
        config("\"minimumDamageDealt\": 5, \"conditionMode\": \"any\"");
        String mob = spawn(20);
        Host.run("attack " + mob + " 3", "tick");
        assertTrue(status().startsWith("state=CANDIDATE"));
        Host.run("attack " + mob + " 3", "tick");
        assertTrue(status().startsWith("state=COMBAT"));
    }

    @Test
    void withNoConditionEnabledAllStartsAtOnceAndAnyNever() throws Exception {
        // With no condition set, ANY never promotes the candidate, while switching to ALL promotes
        // it on the next tick.
        config("\"conditionMode\": \"ANY\"");
        Host.run("attack " + spawn(20) + " 1", "tick 2");
        assertTrue(status().startsWith("state=CANDIDATE"));
        config("\"conditionMode\": \"ALL\"");
        Host.run("tick");
        assertTrue(status().startsWith("state=COMBAT"));
    }

    @Test
    void hurtStartsACandidateAndAChasingMobKeepsTheFightGoing() throws Exception {
        config("\"conditionMode\": \"ALL\"");
        String mob = spawn(20);
        // A hurt player makes a candidate, which ALL with no conditions promotes at once. A mob
        // targeting the player then holds COMBAT through 30 ticks, past the 1 s end delay.
        Host.run("hurt " + mob + " 1", "tick");
        assertTrue(status().startsWith("state=COMBAT"));
        Host.run("target " + mob, "tick 30");
        assertTrue(status().startsWith("state=COMBAT"), "pursuit is an action");
        // 100 damage kills the mob, and 30 ticks later the fight has ended.
        Host.run("attack " + mob + " 100", "tick 30");
        assertTrue(status().startsWith("state=IDLE"), "a dead mob chases no one");
    }

    @Test
    void anOpenScreenOrThePauseMenuHoldsTheTimers() throws Exception {
        config("\"minimumCombatSeconds\": 1, \"combatEndDelaySeconds\": 2");
        // The pause menu and then the info screen each stay open for 30 ticks without the 1 s
        // minimum being reached. Only the 22 ticks with no screen open finish it.
        Host.run("attack " + spawn(20) + " 1", "open pause", "tick 30", "escape", "tick");
        assertTrue(status().startsWith("state=CANDIDATE"), "the pause did not count");
        Host.run("/automusic info", "tick 30", "escape", "tick");
        assertTrue(status().startsWith("state=CANDIDATE"), "an open screen did not count");
        Host.run("tick 22");
        assertTrue(status().startsWith("state=COMBAT"));
    }

    @Test
    void hurtFlashesTheScreenRedAndTheFlashFades() throws Exception {
        // The full-screen fill colour changes after one more tick and is gone 20 ticks later.
        Host.run("hurt " + spawn(20) + " 1", "tick");
        assertTrue(Host.run("screen").contains("fill 0,0 to 640,360 #3D4A0808"));
        Host.run("tick");
        assertTrue(Host.run("screen").contains("fill 0,0 to 640,360 #2F4A0808"));
        Host.run("tick 20");
        assertFalse(Host.run("screen").contains("fill 0,0 to 640,360"));
    }

    @Test
    void combatForcesRainThatSilencesTheExtinguishSoundsAndEasesOut() throws Exception {
        config("\"conditionMode\": \"ALL\"");
        Host.run("tick 40");
        // The first tick of combat puts rain at 12%. That is under the 15% from which extinguish
        // sounds are cancelled, so one more tick is needed.
        assertTrue(Host.run("attack " + spawn(20) + " 1", "tick").contains("Rain: 12%"));
        assertTrue(Host.run("sound minecraft:block.fire.extinguish blocks").contains("played"), "not yet over 15%");
        Host.run("tick");
        assertTrue(Host.run("sound minecraft:block.fire.extinguish blocks").contains("cancelled"));
        assertTrue(Host.run("sound minecraft:entity.generic.extinguish_fire blocks").contains("cancelled"));
        // Block sounds other than the two extinguish sounds still play.
        assertTrue(Host.run("sound minecraft:block.stone.break blocks").contains("played"));
        // After /automusic stop, 60 ticks bring the rain back to 0%, and the extinguish sound
        // plays again.
        assertTrue(Host.run("/automusic stop", "tick 60").contains("Rain: 0%"));
        assertTrue(Host.run("sound minecraft:block.fire.extinguish blocks").contains("played"));
    }

    @Test
    void titleScreenResetsEverything() throws Exception {
        config("\"conditionMode\": \"ALL\"");
        Host.run("attack " + spawn(20) + " 1", "tick");
        assertTrue(status().startsWith("state=COMBAT, music=true"));
        // Opening the title screen drops the state to IDLE, the music to off and the player to
        // none.
        Host.run("open title", "tick");
        assertTrue(status().startsWith("state=IDLE, music=false, player=none"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void deathResetsEverything() throws Exception {
        config("\"conditionMode\": \"ALL\"");
        String mob = spawn(20);
        Host.run("attack " + mob + " 1", "tick");
        assertTrue(status().startsWith("state=COMBAT, music=true"));
        // 100 damage from the mob kills the player, which must reset the state, the music and the
        // player.
        Host.run("hurt " + mob + " 100", "tick");
        assertTrue(status().startsWith("state=IDLE, music=false, player=none"));
    }
}
