/*
 * Draws a debug panel at the top left, but only while a config exists and its debugMode is on.
 * Each call takes one snapshot from ForgeMusicDirector and writes its fields as nine shadowed text
 * lines, one every 12 pixels.
 */
package com.miradex.automusic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

final class ForgeDebugOverlay {
    /**
     * Only the static render method is used, so no instances are made.
     */
    private ForgeDebugOverlay() {
    }

    static void render(GuiGraphics graphics) {
        AutoMusicConfig config = ForgeMusicDirector.config();
        if (config == null || !config.debugMode) {
            return;
        }

        var minecraft = Minecraft.m_91087_();
        ForgeMusicDirector.DebugSnapshot snapshot = ForgeMusicDirector.debugSnapshot(minecraft);
        int x = 6;
        int y = 6;
        int width = 270;
        int height = 118;
        // The panel runs from (3, 3) to (276, 124), enough for lines drawn from y 6 to y 102. The
        // high byte 0xA0 of the ARGB colour makes it partly transparent.
        graphics.m_280509_(x - 3, y - 3, x + width, y + height, 0xA0000000);
        graphics.m_280056_(minecraft.f_91062_, "Auto Music Forge Debug", x, y, 0xFFFFD166, true);
        graphics.m_280056_(minecraft.f_91062_, "state: " + snapshot.state(), x, y + 12, 0xFFFFFFFF, true);
        graphics.m_280056_(minecraft.f_91062_, "target: " + snapshot.target(), x, y + 24, 0xFFB9E6FF, true);
        graphics.m_280056_(minecraft.f_91062_, "nearby: " + snapshot.nearbyEnemies() + "  timeout: " + snapshot.remainingSeconds() + "s", x, y + 36, 0xFFFFFFFF, true);
        graphics.m_280056_(minecraft.f_91062_, "reason: " + snapshot.reason(), x, y + 48, 0xFFC8C8FF, true);
        graphics.m_280056_(minecraft.f_91062_, "music: " + snapshot.music(), x, y + 60, 0xFFB6F2C0, true);
        graphics.m_280056_(minecraft.f_91062_, "song: " + snapshot.song(), x, y + 72, 0xFFFFE08A, true);
        graphics.m_280056_(minecraft.f_91062_, "rain: " + snapshot.rain(), x, y + 84, 0xFF9EDCFF, true);
        graphics.m_280056_(minecraft.f_91062_, "damage: %.1f  maxHP: %.1f".formatted(snapshot.damageDealt(), snapshot.targetMaxHealth()), x, y + 96, 0xFFFFC27D, true);
    }
}
