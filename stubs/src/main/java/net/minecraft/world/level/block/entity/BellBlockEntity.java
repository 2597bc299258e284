// Stand-in for Minecraft's BellBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class BellBlockEntity {
}
