// Stand-in for the game's GuiGraphics (Forge names): draws nothing, and records each text, fill and
// tooltip so that the example host can print them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final List<String> drawn = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** What was drawn, in order. */
    public List<String> drawn() {
        return drawn;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /** drawString */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(String.format("text \"%s\" at %d,%d #%06X", text, x, y, color));
        return x + font.width(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        m_280056_(font, string, x - font.width(string) / 2, y, color, true);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        m_280056_(font, text.text(), x - font.width(text.text()) / 2, y, color, true);
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %d,%d to %d,%d #%08X", x1, y1, x2, y2, color));
    }

    /** renderTooltip */
    public void m_280245_(Font font, List<FormattedCharSequence> lines, int x, int y) {
        // Every line is recorded at the same x,y, while the game stacks the lines in one box near
        // that point.
        for (FormattedCharSequence line : lines) {
            drawn.add(String.format("tooltip \"%s\" at %d,%d", line.text(), x, y));
        }
    }
}
