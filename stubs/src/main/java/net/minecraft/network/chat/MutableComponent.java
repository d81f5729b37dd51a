// Stand-in for the game's MutableComponent: a literal, or a key whose English text takes %s
// arguments in order.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** withStyle: colours are not shown here, so the text stays as it is. */
    public MutableComponent m_130940_(ChatFormatting formatting) {
        return this;
    }

    @Override
    public String getString() {
        if (literal != null) {
            return literal;
        }
        String pattern = Language.getOrDefault(key);
        StringBuilder text = new StringBuilder();
        int next = 0;
        int start = 0;
        for (int at = pattern.indexOf("%s"); at >= 0; at = pattern.indexOf("%s", start)) {
            Object arg = next < args.length ? args[next++] : "";
            text.append(pattern, start, at).append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            start = at + 2;
        }
        return text.append(pattern.substring(start)).toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
