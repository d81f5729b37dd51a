// Stand-in for the game's MultiPlayerGameMode: the client's attack, with the points that mixins and
// Forge's hook reach. The damage itself comes from the server, so the caller applies it.
package net.minecraft.client.multiplayer;

import net.fabricmc.loader.impl.MixinInjector;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MultiPlayerGameMode {
    public void attack(Player player, Entity target) {
        CallbackInfo callback = new CallbackInfo("attack", false);
        MixinInjector.inject(this, "attack", "HEAD", callback, player, target);
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
        MixinInjector.inject(this, "attack", "TAIL", callback, player, target);
    }
}
