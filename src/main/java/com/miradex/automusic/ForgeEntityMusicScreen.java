/*
 * Edits the config's list of entity music rules, each pairing entity names with a music value. One
 * button row per rule sets selectedIndex, which is the state linking the list to the two text
 * fields above it. Add, Apply, Delete and the per-row X change the list, call persist to normalize
 * and save the config at once, then rebuild every widget from the config. Closing calls
 * stopPreviewMusic and returns to the parent.
 */
package com.miradex.automusic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class ForgeEntityMusicScreen extends Screen {
    private final Screen parent;
    private EditBox entitiesField;
    private EditBox musicField;
    /**
     * Index into config.entityMusic of the rule shown in the fields, or -1 for none. rebuild
     * treats any out-of-range value as none.
     */
    private int selectedIndex = -1;

    ForgeEntityMusicScreen(Screen parent) {
        super(Component.m_237115_("screen.auto_music.entity_music_title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        AutoMusicConfig config = ForgeMusicDirector.config();
        if (config == null) {
            m_7379_();
            return;
        }
        // A missing list is replaced by an empty one, because rebuild and the rule actions index
        // into it directly.
        if (config.entityMusic == null) {
            config.entityMusic = new ArrayList<>();
        }
        // Each init clears the selection, so a resize also empties both fields.
        selectedIndex = -1;
        rebuild();
    }

    private int x() {
        return f_96543_ / 2 - 155;
    }

    /**
     * Calls m_169413_ first and then adds every widget again from the config, so each change
     * redraws the whole list. It reads the config without a null check, so
     * ForgeMusicDirector.config() must be non-null when it runs.
     */
    private void rebuild() {
        m_169413_();
        AutoMusicConfig config = ForgeMusicDirector.config();
        int x = x();
        AutoMusicConfig.EntityMusicRule selected = selectedIndex >= 0 && selectedIndex < config.entityMusic.size()
                ? config.entityMusic.get(selectedIndex) : null;
        entitiesField = m_142416_(field(x, 36, 310, selected == null ? "" : String.join(", ", selected.entities)));
        entitiesField.m_94199_(2000);
        musicField = m_142416_(field(x, 60, 310, selected == null ? "" : selected.music));
        musicField.m_94199_(128);

        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.entity_music_add"),
                button -> addRule()).m_252987_(x, 88, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.entity_music_apply"),
                button -> applySelected()).m_252987_(x + 105, 88, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.entity_music_delete"),
                button -> deleteSelected()).m_252987_(x + 210, 88, 100, 20).m_253136_());

        // Rows start at y 120 and step 24. Row i has a 260-wide select button and a 45-wide X at x
        // + 265, so each row spans the same 310 pixels as the fields.
        int startY = 120;
        List<AutoMusicConfig.EntityMusicRule> rules = config.entityMusic;
        for (int i = 0; i < rules.size(); i++) {
            // index is a per-iteration copy captured by the two lambdas below.
            int index = i;
            AutoMusicConfig.EntityMusicRule rule = rules.get(i);
            // An empty entity list shows as * and empty music as -, so entities a and b with music
            // m read a,b  ->  m.
            String summary = (rule.entities.isEmpty() ? "*" : String.join(",", rule.entities)) + "  ->  " + (rule.music.isEmpty() ? "-" : rule.music);
            MutableComponent label = Component.m_237113_((index == selectedIndex ? "> " : "") + summary);
            if (index == selectedIndex) label = label.m_130940_(ChatFormatting.GOLD);
            m_142416_(Button.m_253074_(label, button -> {
                selectedIndex = index;
                rebuild();
            }).m_252987_(x, startY + i * 24, 260, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("X"), button -> {
                // Removing a row above the selection shifts the selection down by one. Removing
                // row 1 while row 3 is selected leaves row 2 selected, which is the same rule.
                rules.remove(index);
                if (selectedIndex == index) selectedIndex = -1;
                else if (selectedIndex > index) selectedIndex--;
                persist();
                rebuild();
            }).m_252987_(x + 265, startY + i * 24, 45, 20).m_253136_());
        }

        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.entity_music_preview"),
                button -> {
                    // Blank music text does nothing, and other text is trimmed before the preview.
                    if (!musicField.m_94155_().isBlank()) {
                        ForgeMusicDirector.previewMusic(musicField.m_94155_().trim());
                    }
                }).m_252987_(x, f_96544_ - 54, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.stop_preview"),
                button -> ForgeMusicDirector.stopPreviewMusic()).m_252987_(x + 160, f_96544_ - 54, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(CommonComponents.f_130660_, button -> m_7379_())
                .m_252987_(x + 80, f_96544_ - 28, 155, 20).m_253136_());
    }

    private EditBox field(int x, int y, int w, String value) {
        EditBox box = new EditBox(f_96547_, x, y, w, 18, Component.m_237119_());
        // Raised before the value is set, which would otherwise be cut to the default 32 characters.
        box.m_94199_(2000);
        box.m_94144_(value == null ? "" : value);
        return box;
    }

    /**
     * Appends an empty rule and selects it so the fields are ready to fill, then saves straight
     * away.
     */
    private void addRule() {
        AutoMusicConfig config = ForgeMusicDirector.config();
        if (config == null) return;
        config.entityMusic.add(new AutoMusicConfig.EntityMusicRule(new ArrayList<>(), ""));
        selectedIndex = config.entityMusic.size() - 1;
        persist();
        rebuild();
    }

    private void applySelected() {
        AutoMusicConfig config = ForgeMusicDirector.config();
        if (config == null || selectedIndex < 0 || selectedIndex >= config.entityMusic.size()) return;
        AutoMusicConfig.EntityMusicRule rule = config.entityMusic.get(selectedIndex);
        List<String> entities = new ArrayList<>();
        // Splits on runs of commas and whitespace, line breaks included. Text starting with a
        // space, such as " a, b" then a newline and c, gives an empty first piece that the check
        // below drops, then a, b and c.
        for (String part : entitiesField.m_94155_().split("[,\\n\\r\\s]+")) {
            String e = part.trim();
            if (!e.isEmpty()) entities.add(e);
        }
        rule.entities = entities;
        rule.music = musicField.m_94155_().trim();
        persist();
        rebuild();
    }

    private void deleteSelected() {
        AutoMusicConfig config = ForgeMusicDirector.config();
        if (config == null || selectedIndex < 0 || selectedIndex >= config.entityMusic.size()) return;
        config.entityMusic.remove(selectedIndex);
        selectedIndex = -1;
        persist();
        rebuild();
    }

    /**
     * Every list change goes through here, so edits on this screen are saved at once. It returns
     * silently when no config is available.
     */
    private void persist() {
        AutoMusicConfig config = ForgeMusicDirector.config();
        if (config == null) return;
        config.normalize();
        config.save();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        int x = x();
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFFFD166);
        g.m_280614_(f_96547_, Component.m_237115_("screen.auto_music.entity_music_entities"), x, 24, 0xFFFFFFFF, true);
        g.m_280614_(f_96547_, Component.m_237115_("screen.auto_music.entity_music_music"), x, 48, 0xFFFFFFFF, true);
        Component hint = Component.m_237115_("screen.auto_music.entity_music_hint");
        // The hint starts 76 pixels above the bottom, and each wrapped line takes 11 pixels.
        int hintY = f_96544_ - 76;
        for (String line : wrap(hint.getString(), 62)) {
            g.m_280056_(f_96547_, line, x, hintY, 0xAAAAAA, true);
            hintY += 11;
        }
    }

    /**
     * Breaks only after a comma, space, full-width comma, semicolon or full stop, and only once
     * the line holds at least max characters. Lines can therefore run longer than max, and text
     * with no such character stays on one line. The break character ends its line, and empty text
     * gives an empty list.
     */
    private List<String> wrap(String text, int max) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            current.append(c);
            if (current.length() >= max && (c == '，' || c == ',' || c == ' ' || c == '；' || c == '。')) {
                lines.add(current.toString());
                current.setLength(0);
            }
        }
        if (!current.isEmpty()) lines.add(current.toString());
        return lines;
    }

    @Override
    public void m_7379_() {
        // Calls stopPreviewMusic before going back to the parent, whichever button closed the
        // screen.
        ForgeMusicDirector.stopPreviewMusic();
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }
}
