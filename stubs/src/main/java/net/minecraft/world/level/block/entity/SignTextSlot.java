// Stand-in for Minecraft's SignTextSlot: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public enum SignTextSlot {
    FRONT, BACK;
}
