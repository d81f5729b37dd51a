// Stand-in for the game's CommandSourceStack (Forge names): where a command's feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class CommandSourceStack {
    private final Consumer<Component> chat;

    public CommandSourceStack(Consumer<Component> chat) {
        this.chat = chat;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        chat.accept(message.get());
    }
}
