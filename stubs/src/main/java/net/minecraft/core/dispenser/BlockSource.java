// Stand-in for Minecraft's BlockSource: only what Sanctuary calls.
package net.minecraft.core.dispenser;

public class BlockSource {
}
