/*
 * Settings screen that copies the current AutoMusicConfig into edit boxes and toggle buttons and
 * writes them back only when Save is pressed. Toggle and condition-mode state lives in this
 * screen's own fields, so closing without Save leaves the config untouched. Widgets sit on a
 * two-column grid (left at centre-155, right at centre+5, rows every step pixels). init,
 * extractRenderState and renderTooltip each recompute the same left, right, top and step, so any
 * layout change must be made in all three. Numeric boxes that fail to parse keep the old value,
 * and percentages are shown as 0–100 but stored as fractions.
 */
package com.miradex.automusic;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class AutoMusicConfigScreen extends Screen {
    /**
     * Screen restored by onClose; null when opened from the key binding, which returns to the
     * game.
     */
    private final Screen parent;

    /**
     * Edit boxes are kept as fields so saveAndClose can read their text after the user edits them.
     */
    private EditBox musicField;
    private EditBox healthField;
    private EditBox secondsField;
    private EditBox damageField;
    private EditBox enemyCountField;
    private EditBox radiusField;
    private EditBox ratioField;
    private EditBox playerRatioField;
    private EditBox endDelayField;
    private EditBox fadeOutField;
    private Button enabledButton;
    private Button weatherButton;
    private Button loopButton;
    private Button debugButton;
    private Button conditionModeButton;
    /**
     * Working copies of the toggles, seeded from the config in init and written back only in
     * saveAndClose.
     */
    private boolean enabledValue;
    private boolean weatherValue;
    private boolean loopValue;
    private boolean debugValue;
    /**
     * Cycles between "ALL" and "ANY"; any other stored string becomes "ALL" on the first click.
     */
    private String conditionModeValue;

    AutoMusicConfigScreen(Screen parent) {
        super(Component.translatable("screen.auto_music.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        AutoMusicConfig config = MusicDirector.config();
        // With no config the screen closes at once instead of building widgets that would read
        // from null.
        if (config == null) {
            onClose();
            return;
        }

        // Two 150-wide columns with a 10 px gap: at width 854, left spans 272–422 and right spans
        // 432–582.
        int left = this.width / 2 - 155;
        int right = this.width / 2 + 5;
        // Below 500 px height the grid tightens: step 27 puts the Cancel row (row 10) at
        // 28+270=298, versus 30+400=430 otherwise.
        int top = this.height < 500 ? 28 : 30;
        int step = this.height < 500 ? 27 : 40;
        this.enabledValue = config.enabled;
        this.weatherValue = config.weatherEnabled;
        this.loopValue = config.loop;
        this.debugValue = config.debugMode;
        this.conditionModeValue = config.conditionMode;

        this.musicField = this.addRenderableWidget(this.field(left, top, config.combatMusic));
        this.healthField = this.addRenderableWidget(this.field(right, top, Float.toString(config.minimumTargetMaxHealth)));
        this.secondsField = this.addRenderableWidget(this.field(left, top + step, Integer.toString(config.minimumCombatSeconds)));
        this.damageField = this.addRenderableWidget(this.field(right, top + step, Float.toString(config.minimumDamageDealt)));
        this.enemyCountField = this.addRenderableWidget(this.field(left, top + step * 2, Integer.toString(config.minimumEnemyCount)));
        this.radiusField = this.addRenderableWidget(this.field(right, top + step * 2, Float.toString(config.enemySearchRadius)));
        // Fractions are shown as percentages, e.g. 0.35 becomes "35.0".
        this.ratioField = this.addRenderableWidget(this.field(left, top + step * 3, this.formatPercent(config.minimumTargetHealthRatio)));
        // The player ratio is on row 4 of the right column only; the left slot of row 4 stays
        // empty, and the labels and tooltips follow the same placement.
        this.playerRatioField = this.addRenderableWidget(this.field(right, top + step * 4, this.formatPercent(config.maximumPlayerHealthRatio)));
        this.endDelayField = this.addRenderableWidget(this.field(left, top + step * 5, Integer.toString(config.combatEndDelaySeconds)));
        this.fadeOutField = this.addRenderableWidget(this.field(right, top + step * 5, Float.toString(config.fadeOutSeconds)));
        // The condition-mode button fills row 3 on the right, next to the target-ratio box.
        this.conditionModeButton = this.addRenderableWidget(Button.builder(this.conditionModeText(this.conditionModeValue), button -> {
            this.conditionModeValue = "ALL".equals(this.conditionModeValue) ? "ANY" : "ALL";
            button.setMessage(this.conditionModeText(this.conditionModeValue));
        }).bounds(right, top + step * 3, 150, 20).build());
        // Each toggle gets the starting value for its first label plus a getter and setter, so
        // every click reads the current working field rather than the captured starting value.
        this.enabledButton = this.addRenderableWidget(this.toggle(left, top + step * 6, "screen.auto_music.enabled", this.enabledValue, () -> this.enabledValue, value -> this.enabledValue = value));
        this.loopButton = this.addRenderableWidget(this.toggle(right, top + step * 6, "screen.auto_music.loop", this.loopValue, () -> this.loopValue, value -> this.loopValue = value));
        this.weatherButton = this.addRenderableWidget(this.toggle(left, top + step * 7, "screen.auto_music.weather", this.weatherValue, () -> this.weatherValue, value -> this.weatherValue = value));
        this.debugButton = this.addRenderableWidget(this.toggle(left, top + step * 8, "screen.auto_music.debug", this.debugValue, () -> this.debugValue, value -> this.debugValue = value));
        this.addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.save"), button -> this.saveAndClose()).bounds(right, top + step * 8, 150, 20).build());
        // The library and info screens receive this screen as parent, so closing them comes back
        // here. Showing this screen again runs init again, which reseeds every field and toggle
        // from the config and replaces unsaved edits.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.library"), button -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(new AutoMusicMusicLibraryScreen(this));
            }
        }).bounds(left, top + step * 9, 150, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.info"), button -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(new AutoMusicInfoScreen(this));
            }
        }).bounds(right, top + step * 9, 150, 20).build());
        // Cancel sits centred on row 10 and discards edits by closing without writing anything.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.cancel"), button -> this.onClose()).bounds(this.width / 2 - 75, top + step * 10, 150, 20).build());
    }

    /**
     * The 128-character limit is set before the value because setValue clips text to the current
     * limit, so a longer default limit order would cut long music names.
     */
    private EditBox field(int x, int y, String value) {
        EditBox field = new EditBox(this.font, x, y, 150, 20, Component.empty());
        field.setMaxLength(128);
        field.setValue(value);
        return field;
    }

    /**
     * Click handler flips the value through getter and setter and then relabels the same button,
     * keeping label and working field in step.
     */
    private Button toggle(int x, int y, String labelKey, boolean initial, BooleanSupplier getter, Consumer<Boolean> setter) {
        return Button.builder(this.toggleText(labelKey, initial), button -> {
            boolean next = !getter.getAsBoolean();
            setter.accept(next);
            button.setMessage(this.toggleText(labelKey, next));
        }).bounds(x, y, 150, 20).build();
    }

    /**
     * Builds "label: on/off" from a shared format key, with the label and state as translated
     * arguments.
     */
    private Component toggleText(String labelKey, boolean value) {
        return Component.translatable(
          "screen.auto_music.toggle",
          Component.translatable(labelKey),
          Component.translatable(value ? "screen.auto_music.on" : "screen.auto_music.off")
        );
    }

    /**
     * The mode text picks its key from the lower-cased mode, so "ALL" looks up
     * screen.auto_music.mode.all.
     */
    private Component conditionModeText(String mode) {
        return Component.translatable(
          "screen.auto_music.condition_mode",
          Component.translatable("screen.auto_music.mode." + mode.toLowerCase(Locale.ROOT))
        );
    }

    private void saveAndClose() {
        // The config is fetched again rather than kept from init, and a missing config closes
        // without writing.
        AutoMusicConfig config = MusicDirector.config();
        if (config == null) {
            this.onClose();
            return;
        }

        // Music name is trimmed; an empty string is stored as-is.
        config.combatMusic = this.musicField.getValue().trim();
        // Each numeric box falls back to the config's current value, so a blank or mistyped entry
        // keeps the old setting.
        config.minimumTargetMaxHealth = this.parseFloat(this.healthField, config.minimumTargetMaxHealth);
        config.minimumCombatSeconds = this.parseInt(this.secondsField, config.minimumCombatSeconds);
        config.minimumDamageDealt = this.parseFloat(this.damageField, config.minimumDamageDealt);
        config.minimumEnemyCount = this.parseInt(this.enemyCountField, config.minimumEnemyCount);
        config.enemySearchRadius = this.parseFloat(this.radiusField, config.enemySearchRadius);
        config.minimumTargetHealthRatio = this.parsePercent(this.ratioField, config.minimumTargetHealthRatio);
        config.maximumPlayerHealthRatio = this.parsePercent(this.playerRatioField, config.maximumPlayerHealthRatio);
        config.combatEndDelaySeconds = this.parseInt(this.endDelayField, config.combatEndDelaySeconds);
        config.fadeOutSeconds = this.parseFloat(this.fadeOutField, config.fadeOutSeconds);
        config.conditionMode = this.conditionModeValue;
        config.enabled = this.enabledValue;
        config.weatherEnabled = this.weatherValue;
        config.loop = this.loopValue;
        config.debugMode = this.debugValue;

        // normalize runs before save, so whatever adjustments it makes are what gets written.
        config.normalize();
        config.save();
        this.onClose();
    }

    /**
     * Float.parseFloat accepts surrounding whitespace and exponent forms such as "1e2". No range
     * check is made here.
     */
    private float parseFloat(EditBox field, float fallback) {
        try {
            return Float.parseFloat(field.getValue());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Integer.parseInt rejects spaces and decimals, so " 5" or "3.5" keeps the fallback.
     */
    private int parseInt(EditBox field, int fallback) {
        try {
            return Integer.parseInt(field.getValue());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Clamped to 0–100 and then divided, so "150" stores 1.0, "-5" stores 0.0 and "35" stores
     * 0.35.
     */
    private float parsePercent(EditBox field, float fallback) {
        try {
            return Math.max(0.0F, Math.min(100.0F, Float.parseFloat(field.getValue()))) / 100.0F;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Locale.ROOT forces a '.' decimal point, which parseFloat can read back; a comma locale would
     * give "35,0", which would fail to parse and fall back.
     */
    private String formatPercent(float value) {
        return String.format(Locale.ROOT, "%.1f", value * 100.0F);
    }

    /**
     * Used by Cancel and by the default close path; a null parent returns to the game.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        // Labels and the hint are emitted after the widgets and after nextStratum, so they go into
        // a later stratum than the widgets.
        context.nextStratum();

        // Must match the grid values in init, or labels and tooltips drift away from their
        // widgets.
        int left = this.width / 2 - 155;
        int right = this.width / 2 + 5;
        int top = this.height < 500 ? 28 : 30;
        int step = this.height < 500 ? 27 : 40;
        context.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        // Each label sits 12 px above its widget row.
        context.text(this.font, Component.translatable("screen.auto_music.music_file"), left, top - 12, 0xFFFFFFFF);
        context.text(this.font, Component.translatable("screen.auto_music.target_max_health"), right, top - 12, 0xFFFFFFFF);
        context.text(this.font, Component.translatable("screen.auto_music.combat_seconds"), left, top + step - 12, 0xFFFFFFFF);
        context.text(this.font, Component.translatable("screen.auto_music.damage_dealt"), right, top + step - 12, 0xFFFFFFFF);
        context.text(this.font, Component.translatable("screen.auto_music.minimum_enemies"), left, top + step * 2 - 12, 0xFFFFFFFF);
        context.text(this.font, Component.translatable("screen.auto_music.search_radius"), right, top + step * 2 - 12, 0xFFFFFFFF);
        context.text(this.font, Component.translatable("screen.auto_music.target_health_ratio_min"), left, top + step * 3 - 12, 0xFFFFFFFF);
        context.text(this.font, Component.translatable("screen.auto_music.condition_mode_label"), right, top + step * 3 - 12, 0xFFFFFFFF);
        context.text(this.font, Component.translatable("screen.auto_music.player_health_ratio_max"), right, top + step * 4 - 12, 0xFFFFFFFF);
        context.text(this.font, Component.translatable("screen.auto_music.end_delay"), left, top + step * 5 - 12, 0xFFFFFFFF);
        context.text(this.font, Component.translatable("screen.auto_music.fade_out"), right, top + step * 5 - 12, 0xFFFFFFFF);
        // On short screens the hint is pinned 12px above the bottom edge; otherwise it sits 6px
        // under the Cancel row.
        int hintY = this.height < 500 ? this.height - 12 : top + step * 10 + 26;
        context.centeredText(this.font, Component.translatable("screen.auto_music.config_hint"), this.width / 2, hintY, 0xFFB9E6FF);
        this.renderTooltip(context, mouseX, mouseY, left, right, top, step);
    }

    /**
     * Hit areas follow the widget grid, and the first match in this chain wins. Empty cells have
     * no tooltip: left row 4, right row 7, and the Cancel row.
     */
    private void renderTooltip(GuiGraphicsExtractor context, int mouseX, int mouseY, int left, int right, int top, int step) {
        String key = null;
        if (this.hovered(mouseX, mouseY, left, top)) {
            key = "tooltip.auto_music.music_file";
        } else if (this.hovered(mouseX, mouseY, right, top)) {
            key = "tooltip.auto_music.target_max_health";
        } else if (this.hovered(mouseX, mouseY, left, top + step)) {
            key = "tooltip.auto_music.combat_seconds";
        } else if (this.hovered(mouseX, mouseY, right, top + step)) {
            key = "tooltip.auto_music.damage_dealt";
        } else if (this.hovered(mouseX, mouseY, left, top + step * 2)) {
            key = "tooltip.auto_music.minimum_enemies";
        } else if (this.hovered(mouseX, mouseY, right, top + step * 2)) {
            key = "tooltip.auto_music.search_radius";
        } else if (this.hovered(mouseX, mouseY, left, top + step * 3)) {
            key = "tooltip.auto_music.target_ratio";
        } else if (this.hovered(mouseX, mouseY, right, top + step * 3)) {
            key = "tooltip.auto_music.condition_mode";
        } else if (this.hovered(mouseX, mouseY, right, top + step * 4)) {
            key = "tooltip.auto_music.player_ratio";
        } else if (this.hovered(mouseX, mouseY, left, top + step * 5)) {
            key = "tooltip.auto_music.end_delay";
        } else if (this.hovered(mouseX, mouseY, right, top + step * 5)) {
            key = "tooltip.auto_music.fade_out";
        } else if (this.hovered(mouseX, mouseY, left, top + step * 6)) {
            key = "tooltip.auto_music.enabled";
        } else if (this.hovered(mouseX, mouseY, right, top + step * 6)) {
            key = "tooltip.auto_music.loop";
        } else if (this.hovered(mouseX, mouseY, left, top + step * 7)) {
            key = "tooltip.auto_music.weather";
        } else if (this.hovered(mouseX, mouseY, left, top + step * 8)) {
            key = "tooltip.auto_music.debug";
        } else if (this.hovered(mouseX, mouseY, right, top + step * 8)) {
            key = "tooltip.auto_music.save";
        } else if (this.hovered(mouseX, mouseY, left, top + step * 9)) {
            key = "tooltip.auto_music.library";
        } else if (this.hovered(mouseX, mouseY, right, top + step * 9)) {
            key = "tooltip.auto_music.info";
        }

        if (key != null) {
            context.setTooltipForNextFrame(this.font, Component.translatable(key), mouseX, mouseY);
        }
    }

    private boolean hovered(int mouseX, int mouseY, int x, int y) {
        // The hit box covers 13 px above the widget for its label plus the 20 px widget height. On
        // short screens step 27 makes rows overlap: row 0 spans y 15–48 and row 1 starts at 42, so
        // in 42–48 the earlier check (the upper row) wins.
        return mouseX >= x && mouseX < x + 150 && mouseY >= y - 13 && mouseY < y + 21;
    }
}
