// Stand-in for the game's FormattedCharSequence: one wrapped line of text.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
