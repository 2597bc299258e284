// Stand-in for Minecraft's EntitySpawnReason: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EntitySpawnReason {
}
