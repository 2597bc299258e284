// Stand-in for Minecraft's LightLayer: only what Sanctuary calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK;
}
