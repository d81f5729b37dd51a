/*
 * Edits the whitelist part of the shared config from ForgeMusicDirector.config(). The screen has a
 * toggle, a text field whose contents are split into entries, and one row per entry that either
 * copies the entry back into the field or deletes it. The toggle state lives in whitelistEnabled
 * until persist writes it to the config, normalizes it and saves it, and every change calls
 * persist. Row buttons capture list positions, so each addition or removal calls rebuild to make
 * the rows match the list again.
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

final class ForgeWhitelistScreen extends Screen {
    private final Screen parent;
    private EditBox entityField;
    /**
     * Copy of config.whitelistEnabled taken when the screen starts; only persist writes it back.
     */
    private boolean whitelistEnabled;

    ForgeWhitelistScreen(Screen parent) {
        super(Component.m_237115_("screen.auto_music.whitelist_title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        AutoMusicConfig config = ForgeMusicDirector.config();
        // With no config there is nothing to edit, so the screen goes straight to m_7379_, which
        // passes parent on.
        if (config == null) {
            m_7379_();
            return;
        }
        // Entries are added to this list in place, so a null list is replaced before any row or
        // addEntity touches it.
        if (config.whitelistEntities == null) {
            config.whitelistEntities = new ArrayList<>();
        }
        this.whitelistEnabled = config.whitelistEnabled;
        rebuild();
    }

    private int x() {
        // Every row is 310 wide (250 field + 10 gap + 50 add button, or 260 label + 5 gap + 45 X),
        // so subtracting 155 puts the rows evenly around f_96543_ / 2.
        return f_96543_ / 2 - 155;
    }

    private void rebuild() {
        m_169413_();
        AutoMusicConfig config = ForgeMusicDirector.config();
        int x = x();
        m_142416_(Button.m_253074_(toggleText("screen.auto_music.whitelist", this.whitelistEnabled), button -> {
            this.whitelistEnabled = !this.whitelistEnabled;
            button.m_93666_(toggleText("screen.auto_music.whitelist", this.whitelistEnabled));
            persist();
        }).m_252987_(x, 30, 150, 20).m_253136_());

        this.entityField = field(x, 58, 250, "");
        this.entityField.m_94199_(128);
        m_142416_(this.entityField);

        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.whitelist_add"), button -> addEntity())
                .m_252987_(x + 260, 58, 50, 20).m_253136_());

        // Row i sits at 92 + i * 24, so the third entry (i = 2) is drawn at 140.
        int startY = 92;
        List<String> entities = config.whitelistEntities;
        for (int i = 0; i < entities.size(); i++) {
            // The row's position at build time, copied so the lambdas can capture it; it stays
            // correct only because every removal rebuilds the rows.
            int index = i;
            String entry = entities.get(i);
            Component label = Component.m_237113_(entry).m_130940_(ChatFormatting.WHITE);
            // Clicking an entry copies it into the field for editing; it stays in the list until
            // its X is pressed.
            m_142416_(Button.m_253074_(label, button -> this.entityField.m_94144_(entities.get(index)))
                    .m_252987_(x, startY + i * 24, 260, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("X"), button -> {
                entities.remove(index);
                persist();
                rebuild();
            }).m_252987_(x + 265, startY + i * 24, 45, 20).m_253136_());
        }
        m_142416_(Button.m_253074_(CommonComponents.f_130660_, button -> m_7379_())
                .m_252987_(x + 80, f_96544_ - 28, 155, 20).m_253136_());
    }

    private EditBox field(int x, int y, int width, String value) {
        EditBox box = new EditBox(f_96547_, x, y, width, 18, Component.m_237119_());
        box.m_94144_(value == null ? "" : value);
        return box;
    }

    private Component toggleText(String key, boolean value) {
        return Component.m_237110_(
                "screen.auto_music.toggle",
                Component.m_237115_(key),
                Component.m_237115_(value ? "screen.auto_music.on" : "screen.auto_music.off")
        );
    }

    private void addEntity() {
        AutoMusicConfig config = ForgeMusicDirector.config();
        if (config == null) {
            return;
        }
        String raw = this.entityField.m_94155_();
        if (raw == null || raw.isBlank()) {
            return;
        }
        // Commas, line breaks and whitespace all separate entries, so "zombie, skeleton creeper"
        // gives three. A leading separator yields an empty first part, which the isEmpty check
        // drops, and entries already listed are skipped.
        String[] parts = raw.split("[,\\n\\r\\s]+");
        for (String part : parts) {
            String entry = part.trim();
            if (!entry.isEmpty() && !config.whitelistEntities.contains(entry)) {
                config.whitelistEntities.add(entry);
            }
        }
        this.entityField.m_94144_("");
        persist();
        rebuild();
    }

    private void persist() {
        AutoMusicConfig config = ForgeMusicDirector.config();
        if (config == null) {
            return;
        }
        // The toggle reaches the config only here, just before normalize and save.
        config.whitelistEnabled = this.whitelistEnabled;
        config.normalize();
        config.save();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int x = x();
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, 0xFFFFD166);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.auto_music.whitelist_entity_hint"), x, 44, 0xFFFFFFFF, true);
        Component hint = Component.m_237115_("screen.auto_music.whitelist_hint");
        // Hint lines start 54 above f_96544_ and move down 11 each, above the button placed at
        // f_96544_ - 28.
        int hintY = this.f_96544_ - 54;
        for (String line : wrap(hint.getString(), 62)) {
            graphics.m_280056_(this.f_96547_, line, x, hintY, 0xAAAAAA, true);
            hintY += 11;
        }
    }

    /**
     * Breaks only after a comma, a space, or a full-width comma, semicolon or full stop, and only
     * once the line has reached max characters, so lines can run past max. With max 62 and the
     * first space at character 66, the first line is 66 characters long. Text with no such mark
     * stays on one line.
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
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }
}
