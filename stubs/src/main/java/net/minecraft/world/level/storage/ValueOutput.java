// Stand-in for Minecraft's ValueOutput: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class ValueOutput {
}
