// Stand-in for Minecraft's Property: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
}
