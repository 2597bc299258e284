// Stand-in for Minecraft's BaseContainerBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class BaseContainerBlockEntity {
}
