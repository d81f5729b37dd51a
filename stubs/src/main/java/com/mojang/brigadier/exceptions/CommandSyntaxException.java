// Stand-in for Brigadier's CommandSyntaxException: a typed line that names no command.
package com.mojang.brigadier.exceptions;

public final class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
