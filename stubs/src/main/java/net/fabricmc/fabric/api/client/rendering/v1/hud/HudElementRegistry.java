// Stand-in for Fabric's HudElementRegistry: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /** Every HUD element added, in drawing order. */
    public static final Map<Identifier, HudElement> REGISTERED = new LinkedHashMap<>();
    private HudElementRegistry() { }
    public static void addLast(Identifier id, HudElement element) { REGISTERED.put(id, element); }
}
