// Stand-in for the game's Registry: the ids under which values were registered.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    /** Returns the value already registered under the id, or registers the one made by create. */
    public synchronized T computeIfAbsent(ResourceLocation id, java.util.function.Function<ResourceLocation, T> create) {
        return byKey.computeIfAbsent(id, key -> {
            T value = create.apply(key);
            keys.put(value, key);
            return value;
        });
    }

    /** getKey: the id of a registered value, or null. */
    public synchronized ResourceLocation m_7981_(T value) {
        return keys.get(value);
    }
}
