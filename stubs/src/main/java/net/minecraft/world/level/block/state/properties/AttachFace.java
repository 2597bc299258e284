// Stand-in for Minecraft's AttachFace: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public class AttachFace {
}
