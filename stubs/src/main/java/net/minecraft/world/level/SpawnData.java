// Stand-in for Minecraft's SpawnData: only what Sanctuary calls.
package net.minecraft.world.level;

public class SpawnData {
}
