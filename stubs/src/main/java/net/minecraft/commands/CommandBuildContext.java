// Stand-in for the game's CommandBuildContext: the registries that command arguments look up; the
// mod's commands take none.
package net.minecraft.commands;

public final class CommandBuildContext {
}
