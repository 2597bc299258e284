// Stand-in for Minecraft's BooleanProperty: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty {
}
