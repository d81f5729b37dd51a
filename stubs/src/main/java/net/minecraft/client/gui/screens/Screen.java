// Stand-in for the game's Screen (both name sets). Opening a screen sets its size and runs both init
// hooks, of which a screen overrides one; its widgets are kept in a list.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public Component title;
    public Component f_96539_;
    public Minecraft minecraft;
    public Minecraft f_96541_;
    public int width;
    public int f_96543_;
    public int height;
    public int f_96544_;
    public Font font;
    public Font f_96547_;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = this.f_96539_ = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = this.f_96541_ = minecraft;
        this.font = this.f_96547_ = minecraft.font;
        this.width = this.f_96543_ = width;
        this.height = this.f_96544_ = height;
        widgets.clear();
        init();
        m_7856_();
    }

    protected void init() {
    }

    protected void m_7856_() {
    }

    public List<AbstractWidget> children() {
        return widgets;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        return addRenderableWidget(widget);
    }

    protected void clearWidgets() {
        widgets.clear();
    }

    protected void m_169413_() {
        clearWidgets();
    }

    /** Only the pause menu pauses the game. */
    public boolean isPauseScreen() {
        return false;
    }

    /** Escape closes the screen. */
    public void onClose() {
        m_7379_();
    }

    public void m_7379_() {
        minecraft.setScreen(null);
    }

    /** Widgets are listed by the host, so the base screen draws nothing of its own. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** renderBackground: darkens the world behind the screen. */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, width, height, 0xC0101010);
    }
}
