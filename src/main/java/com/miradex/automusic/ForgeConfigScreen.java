/*
 * Shows an editor for the combat music settings of the shared AutoMusicConfig, laid out as two
 * columns of text fields, then toggle and navigation buttons, then a full-width Save button. While
 * the screen is open, field text and toggle states live on the screen, and nothing reaches the
 * config until Save. Save parses each field, copies the toggles over, normalizes and saves the
 * config, then returns to the parent. computeLayout supplies the column positions and the top
 * edge. Widget building, label drawing and tooltip hit tests all offset their rows from that same
 * top edge, so a row moved in one of them must be moved in the others.
 */
package com.miradex.automusic;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ForgeConfigScreen extends Screen {
    private final Screen parent;
    private EditBox musicField;
    private EditBox healthField;
    private EditBox secondsField;
    private EditBox damageField;
    private EditBox enemyCountField;
    private EditBox radiusField;
    private EditBox targetRatioField;
    private EditBox playerRatioField;
    private EditBox endDelayField;
    private EditBox fadeOutField;
    /**
     * Toggle states and the condition mode are held here rather than in the config, so the buttons
     * can flip them freely and leaving through m_7379_ drops them.
     */
    private boolean enabledValue;
    private boolean weatherValue;
    private boolean loopValue;
    private boolean nativeEngineValue;
    private boolean debugValue;
    private boolean suppressVanillaValue;
    private String conditionModeValue;
    /**
     * Last combat music value copied into the music field, used on the next init to spot a value
     * changed elsewhere.
     */
    private String loadedMusic;

    ForgeConfigScreen(Screen parent) {
        super(Component.m_237115_("screen.auto_music.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        AutoMusicConfig config = ForgeMusicDirector.config();
        // With no config there is nothing to edit, so the screen goes straight back to its parent.
        if (config == null) {
            m_7379_();
            return;
        }
        var layout = computeLayout();
        int left = layout[0], right = layout[1], y = layout[2], bw = layout[3];
        // Init runs again after a resize or a sub screen. Values come from the config the first
        // time only, so edits not yet saved stay; the music field takes a track that the library
        // stored meanwhile.
        if (musicField == null) {
            enabledValue = config.enabled;
            weatherValue = config.weatherEnabled;
            loopValue = config.loop;
            debugValue = config.debugMode;
            nativeEngineValue = config.nativeAudioEngine;
            suppressVanillaValue = config.suppressVanillaMusic;
            conditionModeValue = config.conditionMode;
        }
        // On the first init loadedMusic is still null, so musicChanged is true and the field
        // starts from the config. After that it is true only when combatMusic no longer matches
        // the last copied value, and passing null as previous then resets the field to the new
        // value.
        boolean musicChanged = !config.combatMusic.equals(loadedMusic);
        loadedMusic = config.combatMusic;
        // Field rows start at y and step 32 pixels, leaving room for the label that m_88315_ draws
        // 11 pixels above each field.
        int rowY = y;
        musicField = m_142416_(field(left, rowY, bw, musicChanged ? null : musicField, config.combatMusic));
        healthField = m_142416_(field(right, rowY, bw, healthField, Float.toString(config.minimumTargetMaxHealth)));
        rowY += 32;
        secondsField = m_142416_(field(left, rowY, bw, secondsField, Integer.toString(config.minimumCombatSeconds)));
        damageField = m_142416_(field(right, rowY, bw, damageField, Float.toString(config.minimumDamageDealt)));
        rowY += 32;
        enemyCountField = m_142416_(field(left, rowY, bw, enemyCountField, Integer.toString(config.minimumEnemyCount)));
        radiusField = m_142416_(field(right, rowY, bw, radiusField, Float.toString(config.enemySearchRadius)));

        rowY += 32;
        // Ratios are shown as percentages with one decimal, so 0.375 appears as 37.5, and
        // parsePercent turns the text back into a fraction on save.
        targetRatioField = m_142416_(field(left, rowY, bw, targetRatioField, formatPercent(config.minimumTargetHealthRatio)));
        playerRatioField = m_142416_(field(right, rowY, bw, playerRatioField, formatPercent(config.maximumPlayerHealthRatio)));
        rowY += 32;
        endDelayField = m_142416_(field(left, rowY, bw, endDelayField, Integer.toString(config.combatEndDelaySeconds)));
        fadeOutField = m_142416_(field(right, rowY, bw, fadeOutField, Float.toString(config.fadeOutSeconds)));

        // Toggles begin 30 pixels under the last field row and step 25. After the five field rows
        // this puts the first toggle row at y + 158 and the Save row at y + 308.
        int toggleY = rowY + 30;
        m_142416_(toggle(left, toggleY, bw, "screen.auto_music.enabled", () -> enabledValue, value -> enabledValue = value));
        m_142416_(toggle(right, toggleY, bw, "screen.auto_music.weather", () -> weatherValue, value -> weatherValue = value));
        toggleY += 25;
        m_142416_(toggle(left, toggleY, bw, "screen.auto_music.loop", () -> loopValue, value -> loopValue = value));
        // Any value other than ALL, including an unexpected one loaded from the config, becomes
        // ALL on the first press. The label is then rebuilt from the new value.
        m_142416_(Button.m_253074_(conditionModeText(), button -> {
            conditionModeValue = "ALL".equals(conditionModeValue) ? "ANY" : "ALL";
            button.m_93666_(conditionModeText());
        }).m_252987_(right, toggleY, bw, 20).m_253136_());

        toggleY += 25;
        m_142416_(toggle(left, toggleY, bw, "screen.auto_music.debug", () -> debugValue, value -> debugValue = value));
        m_142416_(toggle(right, toggleY, bw, "screen.auto_music.native_engine", () -> nativeEngineValue, value -> nativeEngineValue = value));
        toggleY += 25;
        // Sub screens are opened with this screen as their parent.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.whitelist"),
                button -> f_96541_.m_91152_(new ForgeWhitelistScreen(this))).m_252987_(left, toggleY, bw, 20).m_253136_());
        m_142416_(toggle(right, toggleY, bw, "screen.auto_music.suppress_vanilla", () -> suppressVanillaValue, value -> suppressVanillaValue = value));
        toggleY += 25;
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.library"),
                button -> f_96541_.m_91152_(new ForgeMusicLibraryScreen(this))).m_252987_(left, toggleY, bw, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.entity_music"),
                button -> f_96541_.m_91152_(new ForgeEntityMusicScreen(this))).m_252987_(right, toggleY, bw, 20).m_253136_());
        toggleY += 25;
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.info"),
                button -> f_96541_.m_91152_(new ForgeInfoScreen(this))).m_252987_(left, toggleY, bw, 20).m_253136_());
        // Cancel only calls m_7379_, so toggle and field edits are never written to the config.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.cancel"), button -> m_7379_())
                .m_252987_(right, toggleY, bw, 20).m_253136_());
        toggleY += 25;
        // Save spans both columns. Its width of 2 * bw + 10 runs from left to the far edge of the
        // second column, because the gap is 10.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.save"), button -> saveAndClose())
                .m_252987_(left, toggleY, bw * 2 + 10, 20).m_253136_());
    }

    /**
     * x, y and width come from computeLayout. A null previous means a first build or a forced
     * reset, as for the music field.
     */
    private EditBox field(int x, int y, int width, EditBox previous, String value) {
        EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        // Text entry is limited to 128 characters. A field built again keeps the previous text.
        field.m_94199_(128);
        field.m_94144_(previous == null ? value : previous.m_94155_());
        return field;
    }

    /**
     * The current state is read through getter at each press rather than captured once. Each press
     * therefore flips the screen field and relabels the button from the new value, while the
     * config stays untouched until Save.
     */
    private Button toggle(int x, int y, int width, String key, BooleanSupplier getter, Consumer<Boolean> setter) {
        return Button.m_253074_(toggleText(key, getter.getAsBoolean()), button -> {
            boolean next = !getter.getAsBoolean();
            setter.accept(next);
            button.m_93666_(toggleText(key, next));
        }).m_252987_(x, y, width, 20).m_253136_();
    }

    /**
     * Fills the toggle template with the translated setting name and a translated on or off word.
     */
    private Component toggleText(String key, boolean value) {
        return Component.m_237110_("screen.auto_music.toggle",
                Component.m_237115_(key),
                Component.m_237115_(value ? "screen.auto_music.on" : "screen.auto_music.off"));
    }

    /**
     * Builds the mode key from the lowercased value, so ANY gives screen.auto_music.mode.any.
     * Locale.ROOT keeps the lowercasing the same in every system language.
     */
    private Component conditionModeText() {
        return Component.m_237110_("screen.auto_music.condition_mode",
                Component.m_237115_("screen.auto_music.mode." + conditionModeValue.toLowerCase(Locale.ROOT)));
    }

    /**
     * Fetches the config again instead of reusing the one from init, and leaves without saving if
     * none is available now.
     */
    private void saveAndClose() {
        AutoMusicConfig config = ForgeMusicDirector.config();
        if (config == null) {
            m_7379_();
            return;
        }
        // Music text is stored trimmed. Each number below keeps the current config value when its
        // text does not parse, so typing abc in the seconds field leaves minimumCombatSeconds as
        // it was.
        config.combatMusic = musicField.m_94155_().trim();
        config.minimumTargetMaxHealth = parseFloat(healthField, config.minimumTargetMaxHealth);
        config.minimumCombatSeconds = parseInt(secondsField, config.minimumCombatSeconds);
        config.minimumDamageDealt = parseFloat(damageField, config.minimumDamageDealt);
        config.minimumEnemyCount = parseInt(enemyCountField, config.minimumEnemyCount);
        config.enemySearchRadius = parseFloat(radiusField, config.enemySearchRadius);
        config.minimumTargetHealthRatio = parsePercent(targetRatioField, config.minimumTargetHealthRatio);
        config.maximumPlayerHealthRatio = parsePercent(playerRatioField, config.maximumPlayerHealthRatio);
        config.combatEndDelaySeconds = parseInt(endDelayField, config.combatEndDelaySeconds);
        config.fadeOutSeconds = parseFloat(fadeOutField, config.fadeOutSeconds);
        config.enabled = enabledValue;
        config.weatherEnabled = weatherValue;
        config.loop = loopValue;
        config.debugMode = debugValue;
        config.nativeAudioEngine = nativeEngineValue;
        config.conditionMode = conditionModeValue;
        config.suppressVanillaMusic = suppressVanillaValue;
        // normalize runs before save, so what is saved is what normalize makes of the typed
        // values.
        config.normalize();
        config.save();
        m_7379_();
    }

    private float parseFloat(EditBox field, float fallback) {
        try {
            return Float.parseFloat(field.m_94155_());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private int parseInt(EditBox field, int fallback) {
        try {
            return Integer.parseInt(field.m_94155_());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Clamps the typed percent to 0..100 before dividing, so 150 saves 1.0, -5 saves 0.0 and 37.5
     * saves 0.375.
     */
    private float parsePercent(EditBox field, float fallback) {
        try {
            return Math.max(0.0F, Math.min(100.0F, Float.parseFloat(field.m_94155_()))) / 100.0F;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Locale.ROOT forces a dot as the decimal mark, so Float.parseFloat can read the text back.
     * With a single decimal, saving an untouched 0.3333 stores 0.333.
     */
    private String formatPercent(float value) {
        return String.format(Locale.ROOT, "%.1f", value * 100.0F);
    }

    /**
     * Goes back to the parent screen only when f_96541_ is set. Edits on this screen are dropped
     * unless saveAndClose has already written them.
     */
    @Override
    public void m_7379_() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Layout is computed afresh, matching what m_7856_ used, so labels and hover boxes follow
        // the fields after a resize.
        var layout = computeLayout();
        int left = layout[0], right = layout[1], y = layout[2];
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        int rowY = y - 11;
        label(g, "screen.auto_music.music_file", left, rowY);
        label(g, "screen.auto_music.target_max_health", right, rowY);
        rowY += 32;
        label(g, "screen.auto_music.combat_seconds", left, rowY);
        label(g, "screen.auto_music.damage_dealt", right, rowY);
        rowY += 32;
        label(g, "screen.auto_music.minimum_enemies", left, rowY);
        label(g, "screen.auto_music.search_radius", right, rowY);
        rowY += 32;
        label(g, "screen.auto_music.target_health_ratio_min", left, rowY);
        label(g, "screen.auto_music.player_health_ratio_max", right, rowY);
        rowY += 32;
        label(g, "screen.auto_music.end_delay", left, rowY);
        label(g, "screen.auto_music.fade_out", right, rowY);
        // The hint sits 6 pixels under the Save button, whose row starts at y + 308.
        int hintY = y + 308 + 20 + 6;
        // The hint is skipped when its 12 pixel line would run past the bottom of the screen.
        if (hintY + 12 <= f_96544_) {
            g.m_280653_(f_96547_, Component.m_237115_("screen.auto_music.config_hint"),
                    f_96543_ / 2, hintY, 0xB9E6FF);
        }
        // The tooltip is drawn last so it lies over the widgets and labels.
        renderTooltip(g, mouseX, mouseY, left, right, y);
    }

    /**
     * Returns left column x, right column x, top y and column width. The width of 150 shrinks when
     * the screen is narrower than 330, so a width of 300 gives bw 135, left 10 and right 155. The
     * top moves up from 28 when the height is under 404, so a height of 390 gives y 14, and y
     * never goes below 10.
     */
    private int[] computeLayout() {
        int bw = 150, gap = 10;
        int needed = 2 * bw + gap;
        if (f_96543_ < needed + 20) {
            bw = (f_96543_ - 20 - gap) / 2;
        }
        int left = f_96543_ / 2 - bw - gap / 2;
        int right = f_96543_ / 2 + gap / 2;
        int y = 28;
        int mid = y + 356 + 20;
        if (f_96544_ < mid) {
            y = Math.max(10, f_96544_ - 356 - 20);
        }
        return new int[]{left, right, y, bw};
    }

    private void label(GuiGraphics g, String key, int x, int y) {
        g.m_280614_(f_96547_, Component.m_237115_(key), x, y, 0xFFFFFF, true);
    }

    /**
     * Tests each hover box in order and stops at the first match. Boxes span 34 pixels but button
     * rows are 25 apart, so neighbouring boxes overlap and the earlier entry wins where they do.
     */
    private void renderTooltip(GuiGraphics g, int mouseX, int mouseY, int left, int right, int y) {
        String key = null;
        if (hovered(mouseX, mouseY, left, y)) key = "tooltip.auto_music.music_file";
        else if (hovered(mouseX, mouseY, right, y)) key = "tooltip.auto_music.target_max_health";
        else if (hovered(mouseX, mouseY, left, y + 32)) key = "tooltip.auto_music.combat_seconds";
        else if (hovered(mouseX, mouseY, right, y + 32)) key = "tooltip.auto_music.damage_dealt";
        else if (hovered(mouseX, mouseY, left, y + 64)) key = "tooltip.auto_music.minimum_enemies";
        else if (hovered(mouseX, mouseY, right, y + 64)) key = "tooltip.auto_music.search_radius";
        else if (hovered(mouseX, mouseY, left, y + 96)) key = "tooltip.auto_music.target_ratio";
        else if (hovered(mouseX, mouseY, right, y + 96)) key = "tooltip.auto_music.player_ratio";
        else if (hovered(mouseX, mouseY, left, y + 128)) key = "tooltip.auto_music.end_delay";
        else if (hovered(mouseX, mouseY, right, y + 128)) key = "tooltip.auto_music.fade_out";
        else if (hovered(mouseX, mouseY, left, y + 160)) key = "tooltip.auto_music.enabled";
        else if (hovered(mouseX, mouseY, right, y + 160)) key = "tooltip.auto_music.weather";
        else if (hovered(mouseX, mouseY, left, y + 185)) key = "tooltip.auto_music.loop";
        else if (hovered(mouseX, mouseY, right, y + 185)) key = "tooltip.auto_music.condition_mode";
        else if (hovered(mouseX, mouseY, left, y + 210)) key = "tooltip.auto_music.debug";
        else if (hovered(mouseX, mouseY, right, y + 210)) key = "tooltip.auto_music.native_engine";
        else if (hovered(mouseX, mouseY, left, y + 235)) key = "tooltip.auto_music.whitelist";
        else if (hovered(mouseX, mouseY, right, y + 235)) key = "tooltip.auto_music.suppress_vanilla";
        else if (hovered(mouseX, mouseY, left, y + 260)) key = "tooltip.auto_music.library";
        else if (hovered(mouseX, mouseY, right, y + 260)) key = "tooltip.auto_music.entity_music";
        else if (hovered(mouseX, mouseY, left, y + 285)) key = "tooltip.auto_music.info";
        else if (hovered(mouseX, mouseY, right, y + 285)) key = "tooltip.auto_music.cancel";
        else if (hovered(mouseX, mouseY, left, y + 310)) key = "tooltip.auto_music.save";
        if (key != null) {
            g.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237115_(key), 250), mouseX, mouseY);
        }
    }

    /**
     * Hit box for one row: 150 wide from x, and from 13 pixels above y, which takes in the label,
     * down to y + 20.
     */
    private boolean hovered(int mouseX, int mouseY, int x, int y) {
        int bw = 150;
        return mouseX >= x && mouseX < x + bw && mouseY >= y - 13 && mouseY < y + 21;
    }
}
