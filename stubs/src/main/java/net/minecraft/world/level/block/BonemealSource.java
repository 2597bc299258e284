// Stand-in for Minecraft's BonemealSource: only what Sanctuary calls.
package net.minecraft.world.level.block;

public enum BonemealSource {
    INTERACTION, DISPENSER, WORLDGEN;
}
