/*
 * Lets the player browse the .mp3 and .ogg files in the config folder's auto_music/music
 * directory, nine per page, then select one, preview it, and save it as the combat track.
 * refreshTracks rescans the folder into a sorted list and clamps page and selected to it.
 * rebuildTrackWidgets re-adds every button for the current page, and each click that changes the
 * page or selection calls it again. Preview and stop go through ForgeMusicDirector, and closing
 * the screen stops any preview before returning to parent.
 */
package com.miradex.automusic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

final class ForgeMusicLibraryScreen extends Screen {
    /**
     * Rows per page. It also drives the paging math in refreshTracks, the next button, the page
     * label and the tooltip area.
     */
    private static final int PAGE_SIZE = 9;
    private final Screen parent;
    private final List<String> tracks = new ArrayList<>();
    /**
     * File name including its extension, or null. It survives a refresh only while that file is
     * still listed.
     */
    private String selected;
    private int page;

    ForgeMusicLibraryScreen(Screen parent) {
        super(Component.m_237115_("screen.auto_music.library_title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Rescans the folder on every init, so files added meanwhile show up.
        refreshTracks();
        rebuildTrackWidgets();
    }

    private void refreshTracks() {
        tracks.clear();
        Path directory = FMLPaths.CONFIGDIR.get().resolve("auto_music").resolve("music");
        try {
            Files.createDirectories(directory);
            try (Stream<Path> stream = Files.list(directory)) {
                // Directories and unsupported extensions are filtered out, and names are sorted
                // ignoring case so the order is stable across pages.
                stream.filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(this::isSupported)
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .forEach(tracks::add);
            }
        } catch (IOException exception) {
            AutoMusicForge.LOGGER.warn("Unable to scan music directory", exception);
        }
        // Pulls page back to the last page if the list shrank. With 10 tracks the last page is (10
        // - 1) / 9 = 1, and with 0 tracks it is 0.
        page = Math.min(page, Math.max(0, (tracks.size() - 1) / PAGE_SIZE));
        if (selected != null && !tracks.contains(selected)) selected = null;
    }

    private boolean isSupported(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp3") || lower.endsWith(".ogg");
    }

    private void rebuildTrackWidgets() {
        m_169413_();
        int x = x();
        int start = page * PAGE_SIZE;
        int end = Math.min(tracks.size(), start + PAGE_SIZE);
        // Rows are 300 pixels wide and sit 24 pixels apart from y = 34. The "> " prefix marks the
        // selection, which is why a click rebuilds the widgets.
        for (int index = start; index < end; index++) {
            String track = tracks.get(index);
            String label = track.equals(selected) ? "> " + track : track;
            m_142416_(Button.m_253074_(Component.m_237113_(label), button -> {
                        selected = track;
                        rebuildTrackWidgets();
                    })
                    .m_252987_(x, 34 + (index - start) * 24, 300, 20).m_253136_());
        }
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.previous"), button -> {
                    if (page > 0) {
                        page--;
                        rebuildTrackWidgets();
                    }
                })
                .m_252987_(x, this.f_96544_ - 78, 95, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.next"), button -> {
                    // Advances only if the next page would hold an entry. With 18 tracks on page
                    // 1, (1 + 1) * 9 = 18 is not below 18, so the page stays.
                    if ((page + 1) * PAGE_SIZE < tracks.size()) {
                        page++;
                        rebuildTrackWidgets();
                    }
                })
                .m_252987_(x + 205, this.f_96544_ - 78, 95, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.refresh"), button -> {
                    refreshTracks();
                    rebuildTrackWidgets();
                })
                .m_252987_(x, this.f_96544_ - 52, 95, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.preview"), button -> {
                    if (selected != null) ForgeMusicDirector.previewMusic(selected);
                })
                .m_252987_(x + 102, this.f_96544_ - 52, 95, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.stop_preview"),
                        button -> ForgeMusicDirector.stopPreviewMusic())
                .m_252987_(x + 205, this.f_96544_ - 52, 95, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.use"), button -> useSelected())
                .m_252987_(x, this.f_96544_ - 26, 145, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.back"), button -> m_7379_())
                .m_252987_(x + 155, this.f_96544_ - 26, 145, 20).m_253136_());
    }

    /**
     * Saves the name without its extension, because resolveMusicFile tries .mp3 and then .ogg for
     * bare names. It then stops any preview and closes the screen.
     */
    private void useSelected() {
        if (selected == null) return;
        AutoMusicConfig config = ForgeMusicDirector.config();
        if (config != null) {
            config.combatMusic = stripExt(selected);
            config.save();
        }
        ForgeMusicDirector.stopPreviewMusic();
        m_7379_();
    }

    /**
     * Both supported extensions are four characters long, so each case cuts four. Other names are
     * returned unchanged.
     */
    private static String stripExt(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) return fileName.substring(0, fileName.length() - 4);
        if (lower.endsWith(".ogg")) return fileName.substring(0, fileName.length() - 4);
        return fileName;
    }

    /**
     * Every exit stops the preview first, so it does not keep playing on the parent screen.
     */
    @Override
    public void m_7379_() {
        ForgeMusicDirector.stopPreviewMusic();
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFD166);

        AutoMusicConfig config = ForgeMusicDirector.config();
        // The configured name is compared with the listed file names minus their extensions,
        // ignoring case, so "Battle" matches Battle.OGG. The result chooses the label and colour:
        // neutral when unset, green when found, red when missing.
        boolean hasConfiguredTrack = config != null && !config.combatMusic.isBlank();
        String configured = hasConfiguredTrack ? config.combatMusic : "-";
        boolean configuredExists = hasConfiguredTrack
                && tracks.stream().anyMatch(t -> stripExt(t).equalsIgnoreCase(configured));
        String configuredKey = !hasConfiguredTrack ? "screen.auto_music.configured_track_empty"
                : configuredExists ? "screen.auto_music.configured_track"
                : "screen.auto_music.configured_track_missing";
        int configuredColor = !hasConfiguredTrack ? 0xD8E8FF
                : configuredExists ? 0xB6F2C0
                : 0xFFB0B0;
        graphics.m_280653_(this.f_96547_,
                Component.m_237110_(configuredKey, configured),
                this.f_96543_ / 2, this.f_96544_ - 122, configuredColor);

        graphics.m_280653_(this.f_96547_,
                Component.m_237110_("screen.auto_music.selected", selected == null ? "-" : selected),
                this.f_96543_ / 2, this.f_96544_ - 100, 0xFFFFFF);

        // Page count rounds up: 10 tracks give (10 + 8) / 9 = 2. An empty list still shows one
        // page.
        graphics.m_280653_(this.f_96547_,
                Component.m_237110_("screen.auto_music.page", page + 1,
                        Math.max(1, (tracks.size() + PAGE_SIZE - 1) / PAGE_SIZE)),
                this.f_96543_ / 2, this.f_96544_ - 90, 0xB9E6FF);

        if (tracks.isEmpty()) {
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.auto_music.no_tracks"),
                    this.f_96543_ / 2, 90, 0xFFB0B0);
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.auto_music.music_folder_hint"),
                    this.f_96543_ / 2, 106, 0xD8E8FF);
        }
        renderTooltip(graphics, mouseX, mouseY, x());
    }

    private int x() {return this.f_96543_ / 2 - 150;}

    /**
     * The hit areas copy the button rectangles in rebuildTrackWidgets and must change along with
     * them. The track area covers only the rows present on this page, and the back button has no
     * tooltip.
     */
    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x) {
        String key = null;
        int start = page * PAGE_SIZE;
        int end = Math.min(tracks.size(), start + PAGE_SIZE);
        if (mouseX >= x && mouseX < x + 300 && mouseY >= 34 && mouseY < 34 + (end - start) * 24) key =
                "tooltip.auto_music.library_track";
        else if (hovered(mouseX, mouseY, x, this.f_96544_ - 78, 95)) key = "tooltip.auto_music.previous";
        else if (hovered(mouseX, mouseY, x + 205, this.f_96544_ - 78, 95)) key = "tooltip.auto_music.next";
        else if (hovered(mouseX, mouseY, x, this.f_96544_ - 52, 95)) key = "tooltip.auto_music.refresh";
        else if (hovered(mouseX, mouseY, x + 102, this.f_96544_ - 52, 95)) key = "tooltip.auto_music.preview";
        else if (hovered(mouseX, mouseY, x + 205, this.f_96544_ - 52, 95)) key = "tooltip.auto_music.stop_preview";
        else if (hovered(mouseX, mouseY, x, this.f_96544_ - 26, 145)) key = "tooltip.auto_music.use";
        if (key != null) {
            graphics.m_280245_(this.f_96547_,
                    this.f_96547_.m_92923_(Component.m_237115_(key), 250), mouseX, mouseY);
        }
    }

    /**
     * Buttons are 20 pixels tall, and the right and bottom edges are excluded.
     */
    private boolean hovered(int mouseX, int mouseY, int x, int y, int width) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 20;
    }
}
