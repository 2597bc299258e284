// Stand-in for Minecraft's ValueInput: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class ValueInput {
}
