// Stand-in for the game's CommonComponents: the Done label.
package net.minecraft.network.chat;

public final class CommonComponents {
    /** GUI_DONE */
    public static final Component f_130660_ = Component.literal("Done");

    private CommonComponents() {
    }
}
