/*
 * Help screen that draws a title, eight translated text lines and one Back button that returns to
 * the screen that opened it. The config screen passes itself as parent, so Back lands there.
 */
package com.miradex.automusic;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class AutoMusicInfoScreen extends Screen {
    private final Screen parent;

    AutoMusicInfoScreen(Screen parent) {
        super(Component.translatable("screen.auto_music.info_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Back is centred 30 px above the bottom edge, and onClose handles both this button and
        // other close paths.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.auto_music.back"), button -> this.onClose()).bounds(this.width / 2 - 75, this.height - 30, 150, 20).build());
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        context.nextStratum();

        int x = this.width / 2 - 190;
        int y = 30;
        context.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFD166);
        // The first line uses a different colour from the seven after it.
        this.drawLine(context, "screen.auto_music.info.line1", x, y, 0xFFFFFFFF);
        this.drawLine(context, "screen.auto_music.info.line2", x, y + 22, 0xFFD8E8FF);
        this.drawLine(context, "screen.auto_music.info.line3", x, y + 44, 0xFFD8E8FF);
        this.drawLine(context, "screen.auto_music.info.line4", x, y + 66, 0xFFD8E8FF);
        this.drawLine(context, "screen.auto_music.info.line5", x, y + 88, 0xFFD8E8FF);
        this.drawLine(context, "screen.auto_music.info.line6", x, y + 110, 0xFFD8E8FF);
        this.drawLine(context, "screen.auto_music.info.line7", x, y + 132, 0xFFD8E8FF);
        this.drawLine(context, "screen.auto_music.info.line8", x, y + 154, 0xFFD8E8FF);
    }

    /**
     * Draws one untranslated-key line with no wrapping, so a long translation runs past the screen
     * edge.
     */
    private void drawLine(GuiGraphicsExtractor context, String key, int x, int y, int color) {
        context.text(this.font, Component.translatable(key), x, y, color);
    }
}
