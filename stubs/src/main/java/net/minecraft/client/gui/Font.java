// Stand-in for the game's Font: every character is WIDTH pixels wide, and wrapping breaks between
// words on that measure.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class Font {
    public static final int WIDTH = 6;

    public int width(String text) {
        return text.length() * WIDTH;
    }

    /** split: the text in lines no wider than maxWidth; a word longer than a line is cut. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            while (word.length() > perLine) {
                if (line.length() > 0) {
                    lines.add(new FormattedCharSequence(line.toString()));
                    line.setLength(0);
                }
                lines.add(new FormattedCharSequence(word.substring(0, perLine)));
                word = word.substring(perLine);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                lines.add(new FormattedCharSequence(line.toString()));
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        lines.add(new FormattedCharSequence(line.toString()));
        return lines;
    }
}
