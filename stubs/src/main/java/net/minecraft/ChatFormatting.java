// Stand-in for the game's ChatFormatting: the colours the screens name.
package net.minecraft;

public enum ChatFormatting {
    WHITE,
    GOLD
}
