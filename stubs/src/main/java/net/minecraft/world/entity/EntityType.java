// Stand-in for the game's EntityType: one per id, registered in BuiltInRegistries.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class EntityType {
    private EntityType() {
    }

    /** The type registered under id, registered now if it is new. */
    public static EntityType byId(String id) {
        return BuiltInRegistries.f_256780_.computeIfAbsent(ResourceLocation.parse(id), key -> new EntityType());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_256780_.m_7981_(this));
    }
}
