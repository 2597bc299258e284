// Stand-in for Minecraft's ItemEntity: only what Sanctuary calls.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
