// Stand-in for Fabric API's HudElementRegistry: keeps the HUD elements in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** Draws every element, first added first. */
    public static void render(GuiGraphicsExtractor graphics, float tickDelta) {
        for (HudElement element : ELEMENTS.values()) {
            element.extractRenderState(graphics, tickDelta);
        }
    }
}
