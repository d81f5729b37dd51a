/*
 * Draws a fixed panel in the top-left corner with the fields of MusicDirector's debug snapshot,
 * one per line, and draws nothing while debug is disabled.
 */
package com.miradex.automusic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class DebugOverlay {
    private DebugOverlay() {
    }

    static void render(GuiGraphicsExtractor context) {
        if (!MusicDirector.isDebugEnabled()) {
            return;
        }

        MusicDirector.DebugSnapshot snapshot = MusicDirector.getDebugSnapshot();
        Minecraft client = Minecraft.getInstance();

        int x = 6;
        int y = 6;
        int width = 260;
        int height = 106;
        // The translucent background starts 3 px before the text origin; its 106 px height covers
        // the eight text lines placed 12 px apart.
        context.fill(x - 3, y - 3, x + width, y + height, 0xA0000000);

        context.text(client.font, "Auto Music Debug", x, y, 0xFFFFD166);
        context.text(client.font, "state: " + snapshot.state(), x, y + 12, 0xFFFFFFFF);
        context.text(client.font, "target: " + snapshot.target(), x, y + 24, 0xFFB9E6FF);
        context.text(client.font, "nearby: " + snapshot.threatCount() + "  timeout: " + snapshot.remainingSeconds() + "s", x, y + 36, 0xFFFFFFFF);
        context.text(client.font, "reason: " + snapshot.reason(), x, y + 48, 0xFFC8C8FF);
        context.text(client.font, "music: " + snapshot.music(), x, y + 60, 0xFFB6F2C0);
        context.text(client.font, "rain: " + snapshot.rain(), x, y + 72, 0xFF9EDCFF);
        // String.format without a locale uses the default one, so the decimal separator may be a
        // comma.
        context.text(client.font, "damage: " + String.format("%.1f", snapshot.damageDealt()) + "  maxHP: " + String.format("%.1f", snapshot.targetMaxHealth()), x, y + 84, 0xFFFFC27D);
    }
}
