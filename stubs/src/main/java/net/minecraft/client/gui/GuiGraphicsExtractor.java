// Stand-in for the game's GuiGraphicsExtractor (Fabric names), recording as GuiGraphics does. As in
// the game of these names, text whose colour has zero alpha is not drawn.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class GuiGraphicsExtractor extends GuiGraphics {
    public GuiGraphicsExtractor(int width, int height) {
        super(width, height);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        if (color >>> 24 != 0) {
            m_280056_(font, text, x, y, color, true);
        }
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        if (color >>> 24 != 0) {
            m_280653_(font, text, x, y, color);
        }
    }

    /** Layers only order what is drawn, which the record already keeps. */
    public void nextStratum() {
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        m_280245_(font, font.m_92923_(text, Integer.MAX_VALUE), x, y);
    }
}
