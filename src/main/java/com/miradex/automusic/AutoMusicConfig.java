/*
 * Holds the mod's settings as plain fields that Gson maps to and from a pretty-printed
 * auto_music.json in the Forge config directory. load() parses that file and passes the result
 * through normalize() before returning it. If the file is missing, parses to null or throws,
 * load() falls back to a fresh instance with the field defaults and writes it out. normalize()
 * clamps numeric values into their ranges and makes the condition mode canonical. It also replaces
 * null lists and strings, so code reading the config can iterate the lists without null checks.
 */
package com.miradex.automusic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.fml.loading.FMLPaths;

final class AutoMusicConfig {
    /**
     * Pretty printing keeps the written file readable and hand-editable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("auto_music.json");

    boolean enabled = true;
    boolean weatherEnabled = true;
    int combatEndDelaySeconds = 5;
    int combatTimeoutSeconds = 5;
    float fadeInSeconds = 2f;
    float fadeOutSeconds = 3f;
    boolean loop = true;
    float volume = 1f;
    float enemySearchRadius = 16f;
    float minimumTargetMaxHealth = 10f;
    float minimumTargetHealthRatio = 0f;
    float maximumPlayerHealthRatio = 0f;
    int minimumCombatSeconds = 1;
    float minimumDamageDealt = 0f;
    int minimumEnemyCount = 0;
    /**
     * Only "ALL" or "ANY" survive normalize(); anything else becomes "ALL".
     */
    String conditionMode = "ALL";
    boolean debugMode = false;
    boolean nativeAudioEngine = false;
    boolean suppressVanillaMusic = true;
    String combatMusic = "";
    boolean whitelistEnabled = false;
    List<String> whitelistEntities = new ArrayList<>();
    List<EntityMusicRule> entityMusic = new ArrayList<>();

    /**
     * One mapping from a list of entity strings to a single music string, stored in the
     * entityMusic list.
     */
    static final class EntityMusicRule {
        List<String> entities = new ArrayList<>();
        String music = "";

        /**
         * Gson uses this no-argument constructor, so fields missing from the JSON keep these
         * defaults.
         */
        EntityMusicRule() {
        }

        EntityMusicRule(List<String> entities, String music) {
            // The caller's list is stored as given, so later changes to it show up in the rule.
            this.entities = entities;
            this.music = music;
        }
    }

    static AutoMusicConfig load() {
        try {
            if (Files.exists(PATH)) {
                // Fields absent from the JSON keep the defaults from their initializers.
                AutoMusicConfig config = GSON.fromJson(Files.readString(PATH), AutoMusicConfig.class);
                if (config != null) {
                    config.normalize();
                    return config;
                }
            }
        } catch (Exception exception) {
            // Any failure, including malformed JSON, is logged and falls through to the defaults
            // below.
            AutoMusicForge.LOGGER.warn("Unable to load Auto Music config", exception);
        }

        AutoMusicConfig config = new AutoMusicConfig();
        // Writing the defaults creates the file on first run, but it also overwrites a file that
        // exists and failed to parse.
        config.save();
        return config;
    }

    void save() {
        try {
            // Creates the config directory first so the write also succeeds when the directory
            // does not exist yet.
            Files.createDirectories(PATH.getParent());
            Files.writeString(PATH, GSON.toJson(this));
        } catch (IOException exception) {
            // Save failures are only logged; the in-memory config stays in use.
            AutoMusicForge.LOGGER.warn("Unable to save Auto Music config", exception);
        }
    }

    void normalize() {
        combatEndDelaySeconds = Math.max(0, combatEndDelaySeconds);
        fadeInSeconds = Math.max(0f, fadeInSeconds);
        fadeOutSeconds = Math.max(0f, fadeOutSeconds);
        // Example: a volume of 1.5 becomes 1, and -0.2 becomes 0.
        volume = Math.max(0f, Math.min(1f, volume));
        // Example: a radius of 100 becomes 64, and 2 becomes 4.
        enemySearchRadius = Math.max(4f, Math.min(64f, enemySearchRadius));
        minimumTargetMaxHealth = Math.max(0f, minimumTargetMaxHealth);
        minimumTargetHealthRatio = Math.max(0f, Math.min(1f, minimumTargetHealthRatio));
        maximumPlayerHealthRatio = Math.max(0f, Math.min(1f, maximumPlayerHealthRatio));
        minimumCombatSeconds = Math.max(0, minimumCombatSeconds);
        minimumDamageDealt = Math.max(0f, minimumDamageDealt);
        minimumEnemyCount = Math.max(0, minimumEnemyCount);
        // A null or unknown mode becomes "ALL"; a valid one is upper-cased, so "any" becomes
        // "ANY".
        if (conditionMode == null
                || (!conditionMode.equalsIgnoreCase("ALL") && !conditionMode.equalsIgnoreCase("ANY"))) {
            conditionMode = "ALL";
        } else {
            conditionMode = conditionMode.toUpperCase(Locale.ROOT);
        }
        if (combatMusic == null) {
            combatMusic = "";
        }
        if (whitelistEntities == null) {
            whitelistEntities = new ArrayList<>();
        }

        // Walking backwards lets remove(index) run without shifting entries that have not been
        // visited yet.
        for (int index = whitelistEntities.size() - 1; index >= 0; index--) {
            String entry = whitelistEntities.get(index);
            if (entry == null) {
                whitelistEntities.remove(index);
            } else {
                // Whitelist entries are trimmed but kept even when they end up empty, unlike rule
                // entities below.
                whitelistEntities.set(index, entry.trim());
            }
        }

        if (entityMusic == null) {
            entityMusic = new ArrayList<>();
        }
        for (int index = entityMusic.size() - 1; index >= 0; index--) {
            EntityMusicRule rule = entityMusic.get(index);
            if (rule == null) {
                entityMusic.remove(index);
                continue;
            }
            if (rule.entities == null) {
                rule.entities = new ArrayList<>();
            } else {
                // Same backward walk as above; here null or blank entries are dropped and the rest
                // are trimmed.
                for (int i = rule.entities.size() - 1; i >= 0; i--) {
                    String entry = rule.entities.get(i);
                    if (entry == null) {
                        rule.entities.remove(i);
                        continue;
                    }
                    entry = entry.trim();
                    if (entry.isEmpty()) {
                        rule.entities.remove(i);
                    } else {
                        rule.entities.set(i, entry);
                    }
                }
            }
            if (rule.music == null) {
                rule.music = "";
            } else {
                rule.music = rule.music.trim();
            }
        }
    }
}
