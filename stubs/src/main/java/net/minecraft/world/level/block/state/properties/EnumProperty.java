// Stand-in for Minecraft's EnumProperty: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T> {
}
