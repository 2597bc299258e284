// Stand-in for Minecraft's FogType: only what Sanctuary calls.
package net.minecraft.world.level.material;

public class FogType {
}
