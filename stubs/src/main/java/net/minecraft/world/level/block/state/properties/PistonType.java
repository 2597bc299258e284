// Stand-in for Minecraft's PistonType: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public enum PistonType {
    DEFAULT, STICKY
}
