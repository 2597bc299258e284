// Stand-in for Minecraft's SignBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity {
}
