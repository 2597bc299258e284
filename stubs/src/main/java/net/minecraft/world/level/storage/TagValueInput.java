// Stand-in for Minecraft's TagValueInput: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class TagValueInput {
}
