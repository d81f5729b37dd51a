// Stand-in for the game's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public final class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
