// Stand-in for the game's EditBox: a text field whose text never exceeds its max length (32 until
// set).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public final class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public String text() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    /**
     * Only truncates: the game's setValue also checks the box's filter and calls its responder,
     * neither of which this stub has.
     */
    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    public void m_94199_(int maxLength) {
        setMaxLength(maxLength);
    }

    public void m_94144_(String value) {
        setValue(value);
    }

    public String m_94155_() {
        return getValue();
    }
}
