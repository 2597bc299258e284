// Stand-in for Minecraft's BaseFireBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class BaseFireBlock {
}
