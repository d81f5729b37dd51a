/*
 * Runs a client-side combat music state machine, checked once per client tick, that plays MP3
 * files from the auto_music/music folder in the config directory while fighting. The player's
 * attacks and hits taken move the machine from IDLE to CANDIDATE. A candidate becomes COMBAT once
 * the configured conditions in isQualified pass, and goes back to IDLE if no combat action arrives
 * within the timeout. COMBAT ends after the end delay passes with no action, and mobs pursuing the
 * player keep refreshing that clock. All state lives in static fields shared by tick, the chat
 * commands, the public attack hooks and the preview calls, so none of it is per-instance.
 */
package com.miradex.automusic;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Enemy;

public final class MusicDirector {
    /**
     * IDLE means no fight is being tracked, CANDIDATE means combat activity has been seen but not
     * yet qualified, and COMBAT means the combat track is playing.
     */
    private enum State {IDLE, CANDIDATE, COMBAT}
    /**
     * Built by getDebugSnapshot; damageDealt is the health taken from tracked targets since the
     * current candidacy began.
     */
    public record DebugSnapshot(String state, String target, int threatCount, int remainingSeconds, String reason,
                                String music, String rain, float damageDealt, float targetMaxHealth) {}

    /**
     * Stays null until initialize runs, and tick treats a null config like having no world.
     */
    private static AutoMusicConfig config;
    private static State state = State.IDLE;
    /**
     * Current track player; playMusic replaces it, stopMusicImmediately nulls it, and stopMusic
     * leaves it referenced.
     */
    private static Mp3AudioPlayer player;
    /**
     * Wall-clock millis of the latest combat action; both timeouts are measured from it, and it is
     * shifted forward by time spent paused.
     */
    private static long lastCombatAction;
    /**
     * Set only on the IDLE to CANDIDATE step, so it marks the start of the qualification window.
     */
    private static long candidateStarted;
    private static float damageDealt;
    /**
     * A negative value means no health sample yet, so the first sample after a target change adds
     * no damage.
     */
    private static float lastTargetHealth = -1.0f;
    private static String lastCombatReason = "none";
    /**
     * The entity the player last attacked or was hurt by; it may already be dead.
     */
    private static Entity combatTarget;
    /**
     * Compared by identity each tick, so a different LocalPlayer object triggers a full reset.
     */
    private static LocalPlayer trackedPlayer;
    /**
     * Set by the test command; while true, tick skips the state machine entirely.
     */
    private static boolean manualOverride;
    /**
     * True while a library preview plays, which lets music keep running with a screen open.
     */
    private static boolean previewing;
    private static boolean paused;
    private static long pausedAt;

    private MusicDirector() {
    }

    /**
     * Must run before tick does anything useful, because tick bails out while config is null. A
     * mkdirs failure other than a SecurityException is silent.
     */
    static void initialize() {
        config = AutoMusicConfig.load();
        try {
            Path root = FabricLoader.getInstance().getConfigDir().resolve("auto_music");
            Path musicDirectory = root.resolve("music");
            musicDirectory.toFile().mkdirs();
        } catch (SecurityException exception) {
            AutoMusic.LOGGER.warn("Unable to create the music directory", exception);
        }
        ClientTickEvents.END_CLIENT_TICK.register(MusicDirector::tick);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommands.literal("automusic")
                        .then(ClientCommands.literal("status").executes(context -> {
                            context.getSource().sendFeedback(Component.literal(status()));
                            return 1;
                        }))
                        .then(ClientCommands.literal("reload").executes(context -> {
                            // Only replaces the config object; a track already playing keeps the
                            // fade and loop settings it was built with until the next playMusic.
                            config = AutoMusicConfig.load();
                            context.getSource().sendFeedback(Component.literal("Auto Music config reloaded"));
                            return 1;
                        }))
                        .then(ClientCommands.literal("config").executes(context -> {
                            var client = Minecraft.getInstance();
                            client.setScreen(new AutoMusicConfigScreen(client.screen));
                            return 1;
                        }))
                        .then(ClientCommands.literal("library").executes(context -> {
                            var client = Minecraft.getInstance();
                            client.setScreen(new AutoMusicMusicLibraryScreen(client.screen));
                            return 1;
                        }))
                        .then(ClientCommands.literal("info").executes(context -> {
                            var client = Minecraft.getInstance();
                            client.setScreen(new AutoMusicInfoScreen(client.screen));
                            return 1;
                        }))
                        .then(ClientCommands.literal("stop").executes(context -> {
                            // Forces IDLE but leaves timestamps and target alone, so the next
                            // combat action starts a fresh candidacy.
                            manualOverride = false;
                            state = State.IDLE;
                            stopMusicImmediately();
                            context.getSource().sendFeedback(Component.literal("Auto Music stopped"));
                            return 1;
                        }))
                        .then(ClientCommands.literal("test").then(ClientCommands.literal("combat").executes(context -> {
                            // Stays in effect until the stop command, a player reset, or tick's
                            // no-world check clears manualOverride.
                            manualOverride = true;
                            startMusic(config.combatMusic);
                            return 1;
                        })))
                        .then(ClientCommands.literal("debug").executes(context -> {
                            // Toggles from the current value and persists it through setDebugMode.
                            setDebugMode(!config.debugMode);
                            context.getSource().sendFeedback(Component.literal("Auto Music debug: " + (config.debugMode ? "on" : "off")));
                            return 1;
                        }).then(ClientCommands.literal("on").executes(context -> {
                            setDebugMode(true);
                            context.getSource().sendFeedback(Component.literal("Auto Music debug: on"));
                            return 1;
                        })).then(ClientCommands.literal("off").executes(context -> {
                            setDebugMode(false);
                            context.getSource().sendFeedback(Component.literal("Auto Music debug: off"));
                            return 1;
                        })))));
    }

    public static void recordCombatAction() {
        recordCombatAction("player action");
    }

    /**
     * Only the IDLE case opens a new qualification window and clears the damage total. In
     * CANDIDATE or COMBAT the call only refreshes the timestamp, which pushes both timeouts back.
     */
    private static void recordCombatAction(String reason) {
        if (state == State.IDLE) {
            state = State.CANDIDATE;
            candidateStarted = System.currentTimeMillis();
            damageDealt = 0.0f;
        }
        lastCombatAction = System.currentTimeMillis();
        lastCombatReason = reason;
    }

    public static void recordCombatTarget(Entity target) {
        // The health baseline resets only when the target changes, so repeated hits on the same
        // mob keep adding to damageDealt. A non-living target gets -1 and adds nothing.
        if (combatTarget != target) {
            lastTargetHealth = target instanceof LivingEntity livingTarget ? livingTarget.getHealth() : -1.0f;
        }
        combatTarget = target;
        recordCombatAction("player attack");
    }

    public static boolean isDebugEnabled() {
        return config != null && config.debugMode;
    }

    static AutoMusicConfig config() {
        return config;
    }

    public static DebugSnapshot getDebugSnapshot() {
        Minecraft client = Minecraft.getInstance();
        int threats = client.player == null || client.level == null ? 0 : countThreats(client);
        // Example: in COMBAT with combatEndDelaySeconds 10 and the last action 3.5 s ago, the
        // integer division gives 3 and remaining is 7; the result is clamped at 0.
        int timeout = config == null ? 0 : state == State.COMBAT ? config.combatEndDelaySeconds : config.combatTimeoutSeconds;
        int remaining = Math.max(0, timeout - (int) ((System.currentTimeMillis() - lastCombatAction) / 1000L));
        // A dead target shows as none, but its max health is still reported below.
        String target = combatTarget == null || !combatTarget.isAlive() ? "none" : combatTarget.getName().getString();
        String music = player == null ? "stopped" : player.status();
        float targetMaxHealth = combatTarget instanceof LivingEntity livingTarget ? livingTarget.getMaxHealth() : 0.0f;
        return new DebugSnapshot(state.name(), target, threats, remaining, lastCombatReason, music, WeatherDirector.debugState(), damageDealt, targetMaxHealth);
    }

    private static void tick(Minecraft client) {
        CameraDirector.tick();
        boolean pauseMenu = client.screen instanceof PauseScreen;
        boolean titleMenu = client.screen instanceof TitleScreen;
        // Any of these cases clears every combat field and cuts music at once, so entering a world
        // always starts from IDLE.
        if (config == null || client.player == null || client.level == null || !config.enabled || titleMenu) {
            manualOverride = false;
            previewing = false;
            state = State.IDLE;
            trackedPlayer = null;
            combatTarget = null;
            lastCombatAction = 0L;
            candidateStarted = 0L;
            damageDealt = 0f;
            lastTargetHealth = -1.0f;
            lastCombatReason = "no world";
            paused = false;
            stopMusicImmediately();
            WeatherDirector.tick(client, false);
            return;
        }

        // Any open screen pauses the director except during a preview, so library previews stay
        // audible.
        boolean pauseForScreen = client.screen != null && !previewing;
        if (pauseMenu || client.isPaused() || pauseForScreen) {
            if (!paused) {
                paused = true;
                pausedAt = System.currentTimeMillis();
                if (player != null) {
                    player.setPaused(true);
                }
            }
            // Returning here freezes state transitions and volume updates until play resumes.
            return;
        }
        if (paused) {
            // Shift the combat timers so time spent paused does not count
            long pausedDuration = System.currentTimeMillis() - pausedAt;
            // Example: paused at 10000 ms and resumed at 25000 ms moves both timestamps forward by
            // 15000, so neither timeout runs out during the pause.
            lastCombatAction += pausedDuration;
            candidateStarted += pausedDuration;
            paused = false;
            if (player != null) {
                player.setPaused(false);
            }
        }

        // Death or a new player object cuts music immediately and skips the rest of this tick.
        if (trackedPlayer != client.player || client.player.isDeadOrDying() || client.player.getHealth() <= 0.0f) {
            trackedPlayer = client.player;
            combatTarget = null;
            manualOverride = false;
            previewing = false;
            state = State.IDLE;
            lastCombatAction = 0L;
            candidateStarted = 0L;
            damageDealt = 0f;
            lastTargetHealth = -1.0f;
            lastCombatReason = "player reset";
            stopMusicImmediately();
            return;
        }

        if (manualOverride) {
            // Vanilla music is held off every tick, and weather follows weatherEnabled regardless
            // of combat state.
            client.getMusicManager().stopPlaying();
            WeatherDirector.tick(client, config.weatherEnabled);
            if (player != null) {
                player.setBaseVolume(client.getMusicVolume() * config.volume);
            }
            return;
        }

        // hurtTime stays above zero for several ticks after a hit, so this refreshes combat on
        // each of them. The camera reacts only on the first tick, when hurtTime still equals
        // hurtDuration.
        if (client.player.hurtTime > 0) {
            LivingEntity attacker = client.player.getLastHurtByMob();
            if (attacker != null) {
                recordCombatTarget(attacker);
                // Runs after recordCombatTarget, so the recorded reason ends up as enemy damage
                // rather than player attack.
                recordCombatAction("enemy damage");
                if (client.player.hurtTime == client.player.hurtDuration) CameraDirector.onDamage();
            }
        }
        // Pursuit only extends an existing fight and never starts a candidacy by itself.
        if (state == State.COMBAT && hasActiveEnemy(client)) {
            recordCombatAction("enemy pursuit");
        }
        // Runs before the transition check, so isQualified sees this tick's damage.
        collectTargetDamage();

        long age = System.currentTimeMillis() - lastCombatAction;
        State next = state;
        if (state == State.CANDIDATE) {
            // Example: with combatTimeoutSeconds 5, a candidate with no new action for more than
            // 5000 ms falls back to IDLE and never plays music.
            if (age > config.combatTimeoutSeconds * 1000L) {
                next = State.IDLE;
            } else if (isQualified(client)) {
                next = State.COMBAT;
            }
        } else if (state == State.COMBAT && age > config.combatEndDelaySeconds * 1000L) {
            next = State.IDLE;
        }
        // Music changes only on transitions; leaving COMBAT calls stopMusic rather than cutting
        // the track.
        if (next != state) {
            state = next;
            if (state == State.COMBAT) {
                startMusic(config.combatMusic);
            } else if (state == State.IDLE) {
                stopMusic();
            }
        }

        // CANDIDATE also suppresses vanilla music, so it goes quiet before the combat track
        // begins.
        if (state != State.IDLE) {
            client.getMusicManager().stopPlaying();
        }
        // Combat weather applies only in COMBAT.
        WeatherDirector.tick(client, config.weatherEnabled && state == State.COMBAT);
        if (player != null) {
            // Volume is rescaled every tick from the game's music slider times the config volume,
            // so slider changes take effect live.
            player.setBaseVolume(client.getMusicVolume() * config.volume);
        }
    }

    private static void startMusic(String name) {
        previewing = false;
        playMusic(name);
    }

    static void previewMusic(String name) {
        previewing = true;
        playMusic(name);
    }

    /**
     * Ending a preview during COMBAT restarts the combat track; otherwise it leaves silence.
     */
    static void stopPreviewMusic() {
        if (!previewing) return;
        previewing = false;
        stopMusicImmediately();
        if (state == State.COMBAT) {
            startMusic(config.combatMusic);
        }
    }

    private static void playMusic(String name) {
        // A blank name does nothing and keeps the current track.
        if (name == null || name.isBlank()) return;
        Path root = FabricLoader.getInstance().getConfigDir().resolve("auto_music");
        Path musicDir = root.resolve("music");
        Path file = musicDir.resolve(name).normalize();
        // The name is normalized before this check, so a name like ../x.mp3 resolves outside
        // musicDir and is rejected.
        if (!file.startsWith(musicDir.normalize())) {
            AutoMusic.LOGGER.warn("Rejected music path outside music directory: {}", name);
            return;
        }
        // The old track is stopped only after the new file is confirmed to exist, so a missing
        // file never causes silence.
        if (!Files.isRegularFile(file)) {
            AutoMusic.LOGGER.warn("Music target is missing; keeping the current track: {}", file);
            return;
        }
        if (player != null) {
            player.stopImmediately();
            player = null;
        }
        player = new Mp3AudioPlayer(file, config.fadeInSeconds, config.fadeOutSeconds, config.loop);
        player.start();
        AutoMusic.LOGGER.info("Playing contextual music: {}", file);
    }

    private static void stopMusic() {
        // The reference is kept, so status and the debug snapshot still report this player until
        // it is replaced or cut.
        if (player != null) player.stop();
    }

    private static void stopMusicImmediately() {
        if (player != null) {
            player.stopImmediately();
            player = null;
        }
    }

    private static boolean hasActiveEnemy(Minecraft client) {
        double radius = config.enemySearchRadius;
        // Fast path: the current target counts if it is a living mob within the radius and aiming
        // at the player.
        if (combatTarget instanceof Mob target && target.isAlive()) {
            if (target.distanceTo(client.player) <= radius && client.player.equals(target.getTarget())) {
                return true;
            }
        }
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof Mob mob && mob.isAlive() && mob.distanceTo(client.player) <= radius) {
                // Otherwise, any nearby mob aiming at the player counts, or any hostile mob that
                // was just hurt.
                if (client.player.equals(mob.getTarget()) || (mob instanceof Enemy && mob.hurtTime > 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int countThreats(Minecraft client) {
        double radius = config.enemySearchRadius;
        int count = 0;
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof Mob mob && mob.isAlive() && mob.distanceTo(client.player) <= radius) {
                // Iron golems count as threats alongside Enemy mobs, whatever they are targeting.
                if (mob instanceof Enemy || mob instanceof IronGolem) count++;
            }
        }
        return count;
    }

    private static void collectTargetDamage() {
        if (!(combatTarget instanceof LivingEntity target)) return;
        // Example: a baseline of 20 and a current health of 14 adds 6. Healing raises the baseline
        // without subtracting anything, and health is clamped at 0.
        float health = Math.max(0f, target.getHealth());
        if (lastTargetHealth >= 0f && health < lastTargetHealth) {
            damageDealt += lastTargetHealth - health;
        }
        lastTargetHealth = health;
    }

    private static boolean isQualified(Minecraft client) {
        // A condition set to zero or below is disabled and counts as ready. In ANY mode a disabled
        // condition can never qualify, so with every condition disabled ANY never reaches COMBAT
        // while the default mode qualifies on the first check.
        long duration = System.currentTimeMillis() - candidateStarted;
        boolean durationEnabled = config.minimumCombatSeconds > 0;
        boolean durationReady = !durationEnabled || duration >= config.minimumCombatSeconds * 1000L;
        boolean damageEnabled = config.minimumDamageDealt > 0f;
        boolean damageReady = !damageEnabled || damageDealt >= config.minimumDamageDealt;
        boolean enemiesEnabled = config.minimumEnemyCount > 0;
        boolean enemiesReady = !enemiesEnabled || countThreats(client) >= config.minimumEnemyCount;
        boolean maxHealthEnabled = config.minimumTargetMaxHealth > 0f;
        // This check fails when there is no living target, and the ratio check below does too.
        boolean maxHealthReady = !maxHealthEnabled || combatTarget instanceof LivingEntity living
                && living.getMaxHealth() >= config.minimumTargetMaxHealth;
        boolean ratioEnabled = config.minimumTargetHealthRatio > 0f;
        boolean ratioReady = !ratioEnabled || combatTarget instanceof LivingEntity living
                && living.getMaxHealth() > 0f && living.getHealth() / living.getMaxHealth() >= config.minimumTargetHealthRatio;
        boolean playerRatioEnabled = config.maximumPlayerHealthRatio > 0f;
        // Example: a maximum of 0.5 with the player at 8 of 20 health gives 0.4, which qualifies.
        boolean playerRatioReady = !playerRatioEnabled || client.player.getMaxHealth() > 0f
                && client.player.getHealth() / client.player.getMaxHealth() <= config.maximumPlayerHealthRatio;
        // "ANY" qualifies on the first enabled condition that is met; otherwise every condition must hold
        if ("ANY".equals(config.conditionMode)) {
            return durationEnabled && durationReady || damageEnabled && damageReady || enemiesEnabled && enemiesReady
                    || maxHealthEnabled && maxHealthReady || ratioEnabled && ratioReady || playerRatioEnabled && playerRatioReady;
        }
        return durationReady && damageReady && enemiesReady && maxHealthReady && ratioReady && playerRatioReady;
    }

    private static void setDebugMode(boolean enabled) {
        // Needs initialize to have run first, because it dereferences config.
        config.debugMode = enabled;
        config.save();
    }

    private static String status() {
        // music=true needs a non-null player that also reports isAlive.
        return "state=" + state + ", music=" + (player != null && player.isAlive()) + ", player=" + (player == null ? "none" : player.status()) + ", config=" + (config != null);
    }
}
