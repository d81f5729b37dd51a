/*
 * Drives combat music from the player's fights through a three-state machine kept in static
 * fields. recordAttack and recordDamage move IDLE to CANDIDATE and stamp the time of the last
 * combat action. tick, run once per client tick, promotes CANDIDATE to COMBAT once isQualified
 * passes, and drops back to IDLE after the configured quiet time. Entering COMBAT starts a song
 * and leaving it stops the song. selectMusicFor and playMusic map the current target to a file in
 * the config folder's auto_music/music directory and replace the single AutoMusicPlayer.
 * initialize must run first, because until the config is loaded tick only resets.
 */
package com.miradex.automusic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.loading.FMLPaths;

final class ForgeMusicDirector {
    private enum State {IDLE, CANDIDATE, COMBAT}

    /**
     * Loaded by initialize and reloadConfig and null before that, which tick and several entry
     * points check before use.
     */
    private static AutoMusicConfig config;
    private static volatile State state = State.IDLE;
    private static AutoMusicPlayer player;
    /**
     * The last whitelisted entity the player hit or was hurt by. It drives song choice, damage
     * tracking and the target-based qualification checks.
     */
    private static volatile Entity target;
    /**
     * Wall-clock milliseconds. tick shifts both forward by the length of any pause, so paused time
     * never counts toward a timeout.
     */
    private static volatile long candidateStarted, lastCombatAction;
    /**
     * A lastTargetHealth of -1 means there is no reading yet, so the next sample sets a baseline
     * instead of counting damage. damageDealt sums the target's health drops since the candidate
     * began.
     */
    private static volatile float lastTargetHealth = -1F, damageDealt;
    private static boolean paused, previewing;
    private static long pausedAt;

    /**
     * Reason for the most recent state change, reported only through debugSnapshot.
     */
    private static volatile String lastReason = "none";

    private ForgeMusicDirector() {}

    static void initialize() {
        config = AutoMusicConfig.load();
        try {
            Files.createDirectories(FMLPaths.CONFIGDIR.get().resolve("auto_music").resolve("music"));
        } catch (Exception exception) {
            AutoMusicForge.LOGGER.warn("Unable to create music directory", exception);
        }
    }

    /**
     * Entities that fail the whitelist are ignored, so they neither start a candidate nor replace
     * the target. Re-reading health resets the damage baseline for the new target, and
     * switchSongIfNeeded changes the tune mid-fight when the new target maps to another song.
     */
    static void recordAttack(Entity attacked) {
        if (attacked == null || !isWhitelisted(attacked)) return;
        target = attacked;
        if (attacked instanceof LivingEntity living) lastTargetHealth = living.m_21223_();
        recordAction("player attack");
        switchSongIfNeeded();
    }

    static AutoMusicConfig config() {return config;}

    static boolean isPlaying() {return player != null && player.isAlive();}

    static boolean suppressVanillaMusicEnabled() {
        return config != null && config.suppressVanillaMusic;
    }

    /**
     * Setting previewing lets tick keep running while the library screen is open. playMusic
     * replaces whatever was playing, including combat music.
     */
    static void previewMusic(String name) {
        previewing = true;
        playMusic(name);
    }

    /**
     * Does nothing unless a preview is running. Otherwise it cuts the preview at once and, if a
     * fight is still in COMBAT, restarts the song for the current target.
     */
    static void stopPreviewMusic() {
        if (!previewing) return;
        previewing = false;
        stopMusicImmediately();
        if (state == State.COMBAT) startMusic();
    }

    static void recordDamage(Entity attacker) {
        if (attacker == null || !isWhitelisted(attacker)) return;
        target = attacker;
        if (attacker instanceof LivingEntity living) lastTargetHealth = living.m_21223_();
        recordAction("enemy damage");
        switchSongIfNeeded();
    }

    /**
     * Only the IDLE to CANDIDATE step resets candidateStarted and damageDealt. Later actions in
     * CANDIDATE or COMBAT only refresh lastCombatAction, which the timeouts in tick measure from.
     */
    private static void recordAction(String reason) {
        if (state == State.IDLE) {
            state = State.CANDIDATE;
            candidateStarted = System.currentTimeMillis();
            damageDealt = 0F;
        }
        lastCombatAction = System.currentTimeMillis();
        lastReason = reason;
    }

    static void reloadConfig() {config = AutoMusicConfig.load();}

    /**
     * Drops to IDLE and cuts music, but keeps the target and timers, unlike reset.
     */
    static void stopAll() {
        state = State.IDLE;
        previewing = false;
        stopMusicImmediately();
    }

    static void testCombatMusic() {if (config != null) startMusic();}

    static void setDebugMode(boolean enabled) {
        if (config == null) return;
        config.debugMode = enabled;
        config.save();
    }

    static String status() {
        return "state=" + state + ", music=" + (isPlaying() ? "playing" : "stopped") + ", config="
                + (config != null);
    }

    /**
     * remaining counts down the timeout tick applies in the current state: combatEndDelaySeconds
     * in COMBAT, otherwise max(5, minimumCombatSeconds + 2). For example, with
     * minimumCombatSeconds 3 and the last action 2.5 s ago, the window is 5 s and elapsed
     * truncates to 2, giving 3. After a reset lastCombatAction is 0, so elapsed is huge and
     * remaining clamps to 0.
     */
    static DebugSnapshot debugSnapshot(Minecraft client) {
        int nearby = client.f_91074_ == null ? 0 : countNearbyEnemies(client.f_91074_);
        int timeout = config == null ? 0
                : state == State.COMBAT ? config.combatEndDelaySeconds :
                        Math.max(5, config.minimumCombatSeconds + 2);
        int remaining = Math.max(0,
                timeout - (int) ((System.currentTimeMillis() - lastCombatAction) / 1000L));
        String targetName = target != null && target.m_6084_() ? target.m_7755_().getString() : "none";
        float targetMaxHealth = target instanceof LivingEntity living ? living.m_21233_() : 0F;
        return new DebugSnapshot(state.name(), targetName, nearby, remaining, lastReason,
                isPlaying() ? "playing" : "stopped", currentMusicName == null ? "-" : currentMusicName,
                WeatherDirector.debugState(), damageDealt, targetMaxHealth);
    }

    record DebugSnapshot(String state, String target, int nearbyEnemies, int remainingSeconds, String reason,
                         String music, String song, String rain, float damageDealt, float targetMaxHealth) {}

    /**
     * Resets when the config is missing or disabled, when there is no player or level, or when the
     * title screen is up. Leaving a world therefore stops music and clears all fight state.
     */
    static void tick(Minecraft client) {
        if (config == null || client.f_91074_ == null || client.f_91073_ == null || !config.enabled
                || client.f_91080_ instanceof TitleScreen) {
            reset(client);
            return;
        }
        // The director advances only with no screen open, or during a preview, and while the game
        // is not paused. Otherwise it freezes timers and pauses the player.
        if ((previewing || client.f_91080_ == null) && !client.m_91104_()) {
            if (paused) {
                // Shift the timers so the paused time does not count towards combat timeouts
                lastCombatAction += System.currentTimeMillis() - pausedAt;
                candidateStarted += System.currentTimeMillis() - pausedAt;
                paused = false;
                if (player != null) player.setPaused(false);
            }
        } else {
            if (!paused) {
                paused = true;
                pausedAt = System.currentTimeMillis();
                if (player != null) player.setPaused(true);
            }
            return;
        }
        // A true m_21224_ check on the local player ends the fight through reset.
        if (client.f_91074_.m_21224_()) {
            reset(client);
            return;
        }
        // Damage is sampled on every unpaused tick before qualification, so isQualified reads an
        // up-to-date damageDealt.
        collectTargetDamage();
        // While in COMBAT, any living whitelisted mob whose target is the player counts as an
        // action. This keeps the fight alive during a chase even when no hits land.
        if (state == State.COMBAT && hasActiveEnemy(client)) recordAction("enemy pursuit");
        long elapsed = System.currentTimeMillis() - lastCombatAction;
        if (state == State.CANDIDATE) {
            // A candidate with no new action for max(5, minimumCombatSeconds + 2) seconds is
            // dropped: 12 s when the setting is 10, and 5 s when it is 0. Promotion to COMBAT
            // needs isQualified to pass inside that window.
            if (elapsed > Math.max(5, config.minimumCombatSeconds + 2) * 1000L) state = State.IDLE;
            else if (isQualified(client.f_91074_)) {
                state = State.COMBAT;
                startMusic();
            }
        } else if (state == State.COMBAT && elapsed > config.combatEndDelaySeconds * 1000L) {
            state = State.IDLE;
            stopMusic();
        }
        WeatherDirector.tick(client, config.weatherEnabled && state == State.COMBAT);
        // Volume is reapplied on every tick as the game's music slider times config.volume, so
        // slider changes take effect during playback.
        if (player != null) player.setBaseVolume(client.f_91066_.m_92147_(SoundSource.MUSIC) * config.volume);
    }

    /**
     * A criterion counts only when its threshold is above zero. Unless conditionMode is exactly
     * "ANY", every enabled criterion must hold and disabled ones pass, so with none enabled the
     * fight qualifies at once. In ANY mode at least one enabled criterion must hold, so with none
     * enabled it never qualifies. A target that fails the whitelist blocks both modes.
     */
    private static boolean isQualified(LocalPlayer localPlayer) {
        if (config.whitelistEnabled && !isWhitelisted(target)) return false;
        long duration = System.currentTimeMillis() - candidateStarted;
        boolean durationEnabled = config.minimumCombatSeconds > 0;
        boolean durationReady = !durationEnabled || duration >= config.minimumCombatSeconds * 1000L;
        boolean damageEnabled = config.minimumDamageDealt > 0F;
        boolean damageReady = !damageEnabled || damageDealt >= config.minimumDamageDealt;
        boolean enemiesEnabled = config.minimumEnemyCount > 0;
        boolean enemiesReady = !enemiesEnabled || countNearbyEnemies(localPlayer) >= config.minimumEnemyCount;
        boolean maxHealthEnabled = config.minimumTargetMaxHealth > 0F;
        boolean maxHealthReady = !maxHealthEnabled || (target instanceof LivingEntity living
                && living.m_21233_() >= config.minimumTargetMaxHealth);
        boolean targetRatioEnabled = config.minimumTargetHealthRatio > 0F;
        // Ratios are current over maximum health. A target at 15/20 gives 0.75, which meets a
        // minimum of 0.5. A player at 6/20 gives 0.3, which stays under a maximum of 0.4.
        boolean targetRatioReady = !targetRatioEnabled || (target instanceof LivingEntity living
                && (living.m_21233_() > 0F && (living.m_21223_() / living.m_21233_()) >= config.minimumTargetHealthRatio));
        boolean playerRatioEnabled = config.maximumPlayerHealthRatio > 0F;
        boolean playerRatioReady = !playerRatioEnabled || (localPlayer.m_21233_() > 0F
                && (localPlayer.m_21223_() / localPlayer.m_21233_()) <= config.maximumPlayerHealthRatio);
        return "ANY".equals(config.conditionMode) ? (durationEnabled && durationReady)
                || (damageEnabled && damageReady) || (enemiesEnabled && enemiesReady)
                || (maxHealthEnabled && maxHealthReady) || (targetRatioEnabled && targetRatioReady)
                || (playerRatioEnabled && playerRatioReady) :
                durationReady && damageReady && enemiesReady && maxHealthReady && targetRatioReady && playerRatioReady;
    }

    /**
     * Only decreases count, and health is clamped at 0. From a baseline of 20, a reading of 14
     * adds 6. A following reading of 16 adds nothing and raises the baseline to 16.
     */
    private static void collectTargetDamage() {
        if (!(target instanceof LivingEntity living)) return;
        float health = Math.max(0F, living.m_21223_());
        if (lastTargetHealth >= 0F && health < lastTargetHealth) damageDealt += lastTargetHealth - health;
        lastTargetHealth = health;
    }

    /**
     * The search box is the player's bounding box grown by enemySearchRadius on every side. A mob
     * counts only if it is alive, whitelisted, and its m_5448_ equals the local player.
     */
    private static boolean hasActiveEnemy(Minecraft client) {
        double radius = config.enemySearchRadius;
        return !client.f_91073_.m_6443_(Mob.class, client.f_91074_.m_20191_().m_82400_(radius),
                mob -> mob.m_6084_() && client.f_91074_.equals(mob.m_5448_()) && isWhitelisted(mob)).isEmpty();
    }

    /**
     * Unlike hasActiveEnemy, this counts every living whitelisted mob in the box, whether or not
     * it targets the player.
     */
    private static int countNearbyEnemies(LocalPlayer player) {
        return player.m_9236_().m_6443_(Mob.class,
                player.m_20191_().m_82400_(config.enemySearchRadius),
                mob -> mob.m_6084_() && isWhitelisted(mob)).size();
    }

    /**
     * With the whitelist off every entity passes. With it on, a missing or empty list lets none
     * pass. Entries are trimmed, and null or blank ones are skipped.
     */
    private static boolean isWhitelisted(Entity entity) {
        if (!config.whitelistEnabled) return true;
        if (config.whitelistEntities == null || config.whitelistEntities.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String key = id.toString();
        for (String raw : config.whitelistEntities) {
            if (raw == null) continue;
            String entry = raw.trim();
            if (entry.isEmpty()) continue;
            if (matchesEntity(entry, id, key)) return true;
        }
        return false;
    }

    /**
     * "*" matches everything, and "ns:*" compares the namespace exactly. Any other entry
     * containing a star has all stars removed and becomes a case-sensitive prefix test on the full
     * id, so "minecraft:zomb*" matches minecraft:zombie_villager. Plain entries compare the whole
     * id, ignoring case.
     */
    private static boolean matchesEntity(String entry, ResourceLocation id, String key) {
        if (entry.equals("*")) return true;
        if (entry.endsWith(":*")) return id.m_135827_().equals(entry.substring(0, entry.length() - 2));
        if (entry.contains("*")) return key.startsWith(entry.replace("*", ""));
        return entry.equalsIgnoreCase(key);
    }

    /**
     * Restarts only in COMBAT and only when the chosen song name differs from the current one, so
     * repeated hits on the same kind of mob never restart the track.
     */
    private static void switchSongIfNeeded() {
        if (state != State.COMBAT) return;
        if (!Objects.equals(selectMusicFor(target), currentMusicName)) {
            startMusic();
        }
    }

    /**
     * Name last passed to playMusic, or null after any immediate stop. switchSongIfNeeded compares
     * it against selectMusicFor.
     */
    private static String currentMusicName = null;

    /**
     * Rules are checked in list order and the first matching entry wins. Null rules, rules without
     * entities and rules with blank music are skipped. With no match, no rules or no target, the
     * result is combatMusic.
     */
    private static String selectMusicFor(Entity target) {
        if (target == null || config.entityMusic == null || config.entityMusic.isEmpty()) {
            return config.combatMusic;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(target.m_6095_());
        String key = id.toString();
        for (AutoMusicConfig.EntityMusicRule rule : config.entityMusic) {
            if (rule == null || rule.entities == null || rule.music == null || rule.music.isBlank()) continue;
            for (String raw : rule.entities) {
                if (raw == null) continue;
                String entry = raw.trim();
                if (entry.isEmpty()) continue;
                if (matchesEntity(entry, id, key)) return rule.music;
            }
        }
        return config.combatMusic;
    }

    /**
     * Clearing previewing means a fight that starts during a preview takes over. A later
     * stopPreviewMusic then leaves the combat song alone.
     */
    private static void startMusic() {
        previewing = false;
        playMusic(selectMusicFor(target));
    }

    /**
     * A blank name or an unresolvable file leaves the current player running. Only after a file
     * resolves is the old player stopped and a new one built, with OalAudioPlayer or
     * LocalMusicPlayer chosen by nativeAudioEngine.
     */
    private static void playMusic(String name) {
        if (name == null || name.isBlank()) return;
        Path musicDir = FMLPaths.CONFIGDIR.get().resolve("auto_music").resolve("music").normalize();
        Path file = resolveMusicFile(musicDir, name);
        if (file == null) {
            AutoMusicForge.LOGGER.warn("Music file not found for: {}", name);
            return;
        }
        stopMusicImmediately();
        currentMusicName = name;
        player = config.nativeAudioEngine ? new OalAudioPlayer(file, config.fadeInSeconds, config.fadeOutSeconds, config.loop)
                : new LocalMusicPlayer(file, config.fadeInSeconds, config.fadeOutSeconds, config.loop);
        player.start();
        AutoMusicForge.LOGGER.info("Playing [{}]: {}", config.nativeAudioEngine ? "native" : "javax", file);
    }

    /**
     * Names already ending in .mp3 or .ogg, in any case, are resolved as given. Any other name
     * must be a bare name with no separators, colon or "..", and is tried with .mp3 before .ogg.
     * In both cases the normalized path must stay under musicDir and be a regular file, so
     * "../x.mp3" is rejected.
     */
    private static Path resolveMusicFile(Path musicDir, String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3") || lower.endsWith(".ogg")) {
            Path file = musicDir.resolve(name).normalize();
            return file.startsWith(musicDir) && Files.isRegularFile(file) ? file : null;
        }
        if (name.contains("..") || name.contains("/") || name.contains("\\") || name.contains(":")) return null;
        for (String ext : new String[]{".mp3", ".ogg"}) {
            Path file = musicDir.resolve(name + ext).normalize();
            if (file.startsWith(musicDir) && Files.isRegularFile(file)) return file;
        }
        return null;
    }

    private static void stopMusic() {
        if (player != null) player.stop();
    }

    /**
     * The reference is cleared first, so isPlaying and later calls see no player at once.
     * stopImmediately then runs on a separate daemon thread, so the caller does not wait for it
     * and the thread cannot hold the JVM open.
     */
    private static void stopMusicImmediately() {
        AutoMusicPlayer old = player;
        player = null;
        currentMusicName = null;
        if (old != null) {
            Thread stopper = new Thread(old::stopImmediately, "auto-music-stop");
            stopper.setDaemon(true);
            stopper.start();
        }
    }

    /**
     * Returns every field to its starting value, including the -1 health baseline, and tells
     * WeatherDirector that combat is off.
     */
    private static void reset(Minecraft client) {
        state = State.IDLE;
        target = null;
        lastCombatAction = candidateStarted = 0L;
        damageDealt = 0F;
        lastTargetHealth = -1F;
        paused = false;
        previewing = false;
        lastReason = "reset";
        stopMusicImmediately();
        WeatherDirector.tick(client, false);
    }
}
