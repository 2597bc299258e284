// Stand-in for Minecraft's IntegerProperty: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty {
}
