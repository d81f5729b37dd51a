// Stand-in for the game's Identifier, the later name of ResourceLocation used by the Fabric files.
package net.minecraft.resources;

public final class Identifier extends ResourceLocation {
    private Identifier(String namespace, String path) {
        super(namespace, path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier parse(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        return new Identifier(location.m_135827_(), location.getPath());
    }
}
