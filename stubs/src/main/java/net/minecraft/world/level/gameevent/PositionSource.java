// Stand-in for Minecraft's PositionSource: only what Sanctuary calls.
package net.minecraft.world.level.gameevent;

public class PositionSource {
}
