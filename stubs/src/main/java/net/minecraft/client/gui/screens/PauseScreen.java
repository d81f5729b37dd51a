// Stand-in for the game's pause menu.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public final class PauseScreen extends Screen {
    /**
     * The game's constructor also takes whether to show the full menu.
     */
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }
}
