// Stand-in for Minecraft's InteractionResult: only what Sanctuary calls.
package net.minecraft.world;

public class InteractionResult {
}
