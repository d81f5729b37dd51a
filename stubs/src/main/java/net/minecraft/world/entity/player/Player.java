// Stand-in for the game's Player.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Takes no profile, unlike the game's Player.
 */
public class Player extends LivingEntity {
    public Player(Level level, double x, double y, double z) {
        super(EntityType.byId("minecraft:player"), level, x, y, z, 20.0F);
    }
}
