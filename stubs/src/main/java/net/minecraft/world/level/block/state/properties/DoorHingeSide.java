// Stand-in for Minecraft's DoorHingeSide: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
    LEFT, RIGHT
}
