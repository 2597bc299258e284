// Stand-in for Minecraft's TagValueOutput: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class TagValueOutput {
}
