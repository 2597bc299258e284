// Stand-in for Minecraft's DispenserBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class DispenserBlockEntity extends BlockEntity {
}
