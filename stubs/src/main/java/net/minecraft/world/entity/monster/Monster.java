// Stand-in for the game's Monster: a hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Monster extends Mob implements Enemy {
    public Monster(EntityType type, Level level, double x, double y, double z, float maxHealth) {
        super(type, level, x, y, z, maxHealth);
    }
}
