package com.miradex.automusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * Starts one side of the mod through the example host, in a game directory of its own, and keeps
 * what the mod logs.
 */
final class Host {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    static Path gameDir;
    static Main main;

    static {
        System.setErr(new PrintStream(LOG, true, StandardCharsets.UTF_8));
    }

    private Host() {
    }

    /** With a config, the music folder is made beforehand and holds the two test tracks. */
    static String start(boolean fabric, String config, String... mods) throws Exception {
        gameDir = Files.createTempDirectory("auto-music");
        if (config != null) {
            writeConfig(config);
            addTrack("tone.mp3", "tone.mp3");
            addTrack("tone.ogg", "tone.ogg");
        }
        main = Main.start(fabric, gameDir, List.of(mods));
        return main.run("");
    }

    static void writeConfig(String json) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/auto_music.json"), json);
    }

    static void reload(String json) throws Exception {
        writeConfig(json);
        run("/automusic reload");
    }

    /** Closes every screen, stops the music and loads the config, then lets a tick pass. */
    static void reset(String json) throws Exception {
        while (Minecraft.getInstance().screen != null) {
            run("escape");
        }
        reload(json);
        run("/automusic stop", "tick");
    }

    /** Adds a hostile mob and returns its number. */
    static String spawn(String type, int maxHealth) throws Exception {
        return run("spawn " + type + " " + maxHealth + " hostile").replaceAll("(?s)Mob (\\d+):.*", "$1");
    }

    static String config() throws IOException {
        return Files.readString(gameDir.resolve("config/auto_music.json"));
    }

    static Path music() {
        return gameDir.resolve("config/auto_music/music");
    }

    static void addTrack(String resource, String name) throws IOException {
        Files.createDirectories(music());
        try (InputStream input = Host.class.getResourceAsStream("/music/" + resource)) {
            Files.copy(input, music().resolve(name));
        }
    }

    /** Runs the lines and returns all they printed. */
    static String run(String... lines) throws InterruptedException {
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            output.append(main.run(line));
        }
        return output.toString();
    }

    static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    static int logMark() {
        return LOG.size();
    }

    static String logSince(int mark) {
        return LOG.toString(StandardCharsets.UTF_8).substring(mark);
    }
}
