/*
 * Lists the .mp3 and .ogg files in the auto_music/music folder under the Fabric config directory,
 * shows them nine per page as buttons, and lets the player preview one through MusicDirector or
 * save it as the configured combat track. The tracks list, the selected name and the page index
 * are the state that button callbacks and rendering share. Every page change, selection or refresh
 * clears all widgets and rebuilds them from that state. Rendering reports whether the configured
 * track is unset, present or missing, and picks tooltips by testing the same rectangles the
 * buttons occupy.
 */
package com.miradex.automusic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class AutoMusicMusicLibraryScreen extends Screen {
    /**
     * Rows per page; the clamping in refreshTracks, the slice in rebuildTrackButtons, the
     * next-button test and the page count label all derive from it.
     */
    private static final int PAGE_SIZE = 9;

    private final Screen parent;
    /**
     * Bare file names, not paths, so they can be compared directly with config.combatMusic and
     * passed to MusicDirector.previewMusic.
     */
    private final List<String> tracks = new ArrayList<>();
    /**
     * Null means nothing is chosen; refreshTracks resets it to null when the file has vanished, so
     * Preview and Use never act on a stale name.
     */
    private String selected;
    /**
     * Zero-based; the page label adds one for display.
     */
    private int page;

    AutoMusicMusicLibraryScreen(Screen parent) {
        super(Component.translatable("screen.auto_music.library_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The scan must run first because the buttons are built from the tracks list and the
        // clamped page.
        refreshTracks();
        rebuildTrackButtons();
    }

    private void refreshTracks() {
        tracks.clear();
        Path musicDir = FabricLoader.getInstance().getConfigDir().resolve("auto_music").resolve("music");

        try {
            // Creating the folder first lets a first run list an empty directory instead of
            // failing; an IOException is only logged, leaving the list with whatever was gathered.
            Files.createDirectories(musicDir);
            try (Stream<Path> stream = Files.list(musicDir)) {
                stream
                        .filter(Files::isRegularFile)
                        .filter(path -> isSupported(path.getFileName().toString()))
                        .map(path -> path.getFileName().toString())
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .forEach(tracks::add);
            }
        } catch (IOException exception) {
            AutoMusic.LOGGER.warn("Unable to scan the music directory", exception);
        }

        // Keeps the page valid after the list shrinks: 10 tracks give (9)/9 = 1, so page 3 becomes
        // 1; with 0 tracks Math.max yields page 0.
        int maxPage = Math.max(0, (tracks.size() - 1) / PAGE_SIZE);
        this.page = Math.min(this.page, maxPage);
        if (this.selected != null && !tracks.contains(this.selected)) {
            this.selected = null;
        }
    }

    private boolean isSupported(String name) {
        // Locale.ROOT keeps lowercasing independent of the user's locale, so ".MP3" or ".Ogg"
        // still match; every other extension is ignored.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp3") || lower.endsWith(".ogg");
    }

    private void rebuildTrackButtons() {
        // Removes the navigation buttons too, which is why all of them are added again below.
        clearWidgets();

        // Slice of the current page, e.g. page 1 with 12 tracks gives start 9 and end 12, so three
        // rows.
        int start = page * PAGE_SIZE;
        int end = Math.min(tracks.size(), start + PAGE_SIZE);
        int x = this.width / 2 - 150;

        for (int index = start; index < end; index++) {
            String track = tracks.get(index);
            // The "> " prefix is the only visual marker of the selection, which is why a click
            // rebuilds the widgets.
            String label = track.equals(selected) ? "> " + track : track;
            // Each button captures its own track name; rows are 20 px tall at 24 px spacing
            // starting at y 35.
            addRenderableWidget(Button.builder(Component.literal(label), button -> {
                selected = track;
                rebuildTrackButtons();
            }).bounds(x, 35 + (index - start) * 24, 300, 20).build());
        }

        addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.previous"), button -> {
            if (page > 0) {
                page--;
                rebuildTrackButtons();
            }
        }).bounds(x, this.height - 78, 95, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.next"), button -> {
            // Advances only if the next page would hold at least one track: with 18 tracks on page
            // 1, 2 * 9 = 18 is not below 18, so nothing happens.
            if ((page + 1) * PAGE_SIZE < tracks.size()) {
                page++;
                rebuildTrackButtons();
            }
        }).bounds(x + 205, this.height - 78, 95, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.refresh"), button -> {
            // Rescans before rebuilding so new or removed files appear and the page and selection
            // are clamped first.
            refreshTracks();
            rebuildTrackButtons();
        }).bounds(x, this.height - 52, 95, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.preview"), button -> {
            if (selected != null) {
                MusicDirector.previewMusic(selected);
            }
        }).bounds(x + 102, this.height - 52, 95, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.stop_preview"), button ->
                MusicDirector.stopPreviewMusic()).bounds(x + 205, this.height - 52, 95, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.use"), button -> useSelected())
                .bounds(x, this.height - 26, 145, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.back"), button -> onClose())
                .bounds(x + 155, this.height - 26, 145, 20)
                .build());
    }

    /**
     * Nothing happens without a selection; with one, the preview is stopped and the screen closes
     * even when MusicDirector.config() returns null and nothing is saved.
     */
    private void useSelected() {
        if (selected == null) {
            return;
        }

        AutoMusicConfig config = MusicDirector.config();
        if (config != null) {
            config.combatMusic = selected;
            config.save();
        }
        MusicDirector.stopPreviewMusic();
        onClose();
    }

    @Override
    public void onClose() {
        // Stops the preview so it does not keep playing after leaving the screen.
        MusicDirector.stopPreviewMusic();
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        context.nextStratum();
        context.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFD166);

        AutoMusicConfig config = MusicDirector.config();
        // A null config or a blank name counts as unset and shows "-" in neutral blue; a set name
        // is green when the last scan found it and red otherwise.
        boolean hasConfiguredTrack = config != null && !config.combatMusic.isBlank();
        String configured = hasConfiguredTrack ? config.combatMusic : "-";
        boolean configuredExists = tracks.contains(configured);
        String configuredKey = !hasConfiguredTrack
                ? "screen.auto_music.configured_track_empty"
                : configuredExists ? "screen.auto_music.configured_track"
                : "screen.auto_music.configured_track_missing";
        int configuredColor = !hasConfiguredTrack ? 0xFFD8E8FF
                : configuredExists ? 0xFFB6F2C0 : 0xFFFFB0B0;
        context.centeredText(this.font, Component.translatable(configuredKey, configured),
                this.width / 2, this.height - 122, configuredColor);

        String selectedText = selected == null ? "-" : selected;
        context.centeredText(this.font, Component.translatable("screen.auto_music.selected", selectedText),
                this.width / 2, this.height - 100, 0xFFFFFFFF);

        // Ceiling division for the page count, at least 1: 10 tracks give (10 + 8) / 9 = 2, and 0
        // tracks give 0, shown as 1.
        context.centeredText(this.font, Component.translatable("screen.auto_music.page", page + 1,
                        Math.max(1, (tracks.size() + PAGE_SIZE - 1) / PAGE_SIZE)),
                this.width / 2, this.height - 90, 0xFFB9E6FF);

        if (tracks.isEmpty()) {
            context.centeredText(this.font, Component.translatable("screen.auto_music.no_tracks"),
                    this.width / 2, 90, 0xFFFFB0B0);
            context.centeredText(this.font, Component.translatable("screen.auto_music.music_folder_hint"),
                    this.width / 2, 106, 0xFFD8E8FF);
        }

        // Same left edge as the button column in rebuildTrackButtons.
        renderTooltip(context, mouseX, mouseY, this.width / 2 - 150);
    }

    /**
     * The coordinates copy those in rebuildTrackButtons, so a layout change must be made in both;
     * the back button has no tooltip.
     */
    private void renderTooltip(GuiGraphicsExtractor context, int mouseX, int mouseY, int x) {
        String key = null;
        int start = page * PAGE_SIZE;
        int end = Math.min(tracks.size(), start + PAGE_SIZE);
        // One rectangle spans every row on the page, including the 4 px gaps between them.
        if (mouseX >= x && mouseX < x + 300 && mouseY >= 35 && mouseY < 35 + (end - start) * 24) {
            key = "tooltip.auto_music.library_track";
        } else if (hovered(mouseX, mouseY, x, this.height - 78, 95)) {
            key = "tooltip.auto_music.previous";
        } else if (hovered(mouseX, mouseY, x + 205, this.height - 78, 95)) {
            key = "tooltip.auto_music.next";
        } else if (hovered(mouseX, mouseY, x, this.height - 52, 95)) {
            key = "tooltip.auto_music.refresh";
        } else if (hovered(mouseX, mouseY, x + 102, this.height - 52, 95)) {
            key = "tooltip.auto_music.preview";
        } else if (hovered(mouseX, mouseY, x + 205, this.height - 52, 95)) {
            key = "tooltip.auto_music.stop_preview";
        } else if (hovered(mouseX, mouseY, x, this.height - 26, 145)) {
            key = "tooltip.auto_music.use";
        }

        if (key != null) {
            context.setTooltipForNextFrame(this.font, Component.translatable(key), mouseX, mouseY);
        }
    }

    private boolean hovered(int mouseX, int mouseY, int x, int y, int width) {
        // Half-open bounds with the fixed 20 px button height.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 20;
    }
}
