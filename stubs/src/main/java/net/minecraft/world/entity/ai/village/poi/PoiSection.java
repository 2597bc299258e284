// Stand-in for Minecraft's PoiSection: only what Sanctuary calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiSection {
}
