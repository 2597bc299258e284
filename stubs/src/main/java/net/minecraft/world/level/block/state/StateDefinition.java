// Stand-in for Minecraft's StateDefinition: only what Sanctuary calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
}
