// Stand-in for Minecraft's BedPart: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
