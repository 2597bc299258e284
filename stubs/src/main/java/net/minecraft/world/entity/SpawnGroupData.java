// Stand-in for Minecraft's SpawnGroupData: only what Sanctuary calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
