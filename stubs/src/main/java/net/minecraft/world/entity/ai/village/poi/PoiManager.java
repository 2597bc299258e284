// Stand-in for Minecraft's PoiManager: only what Sanctuary calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
