/*
 * Shows a read-only help page with a gold title, ten translated lines wrapped to the screen width
 * and centred, and one button back to the screen that opened it.
 */
package com.miradex.automusic;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ForgeInfoScreen extends Screen {
    /**
     * Screen shown again when this one closes.
     */
    private final Screen parent;

    ForgeInfoScreen(Screen parent) {
        super(Component.m_237115_("screen.auto_music.info_title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // One 150-pixel button centred 30 pixels above the bottom edge. Pressing it takes the same
        // close path as leaving the screen, so both routes go back to parent.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.auto_music.back"), button -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 75, this.f_96544_ - 30, 150, 20).m_253136_());
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFD166);
        // Wrap width is the screen width less a 20-pixel margin on each side, but never below 160.
        // A 150-pixel-wide window still wraps at 160.
        int maxWidth = Math.max(160, this.f_96543_ - 40);
        int y = 34;
        // Text comes from the translation keys info.line1 through info.line10, in that order.
        for (int index = 1; index <= 10; index++) {
            Component line = Component.m_237115_("screen.auto_music.info.line" + index);
            List<FormattedCharSequence> wrapped = this.f_96547_.m_92923_(line, maxWidth);
            // Each entry has a 22-pixel slot (entry 3 starts at 34 + 44 = 78), 12 pixels taller for
            // each row past the second, so an entry wrapping to three rows moves the next one down.
            for (int wrap = 0; wrap < wrapped.size(); wrap++) {
                graphics.m_280364_(this.f_96547_, wrapped.get(wrap), this.f_96543_ / 2, y + wrap * 12, 0xD8E8FF);
            }
            y += 22 + Math.max(0, wrapped.size() - 2) * 12;
        }
    }
}
