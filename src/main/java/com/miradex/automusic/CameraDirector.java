/*
 * Keeps one static damage intensity between 0 and 1 that onDamage raises, tick decays, and
 * renderOverlay draws as a dark red screen tint framed by a darker border whose thickness and
 * opacity scale with it.
 */
package com.miradex.automusic;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class CameraDirector {
    private static float damageOverlay;

    private CameraDirector() {
    }

    public static void onDamage() {
        damageOverlay = Math.min(1f, damageOverlay + 0.85f);
    }

    public static void tick() {
        // From 1 the value falls below 0.01 after 19 ticks and is then set to exactly 0 so
        // renderOverlay stops drawing.
        damageOverlay *= 0.78f;
        if (damageOverlay < 0.01f) {
            damageOverlay = 0f;
        }
    }

    public static void renderOverlay(GuiGraphicsExtractor context) {
        if (damageOverlay <= 0f) {
            return;
        }

        int width = context.guiWidth();
        int height = context.guiHeight();
        int alpha = (int) (damageOverlay * 72);
        context.fill(0, 0, width, height, alpha << 24 | 0x4A0808);

        int edge = Math.max(2, (int) (Math.min(width, height) * 0.045f * damageOverlay));
        int edgeAlpha = (int) (damageOverlay * 150);
        int edgeColor = edgeAlpha << 24 | 0x090000;
        context.fill(0, 0, width, edge, edgeColor);
        context.fill(0, height - edge, width, height, edgeColor);
        context.fill(0, edge, edge, height - edge, edgeColor);
        context.fill(width - edge, edge, width, height - edge, edgeColor);
    }
}
