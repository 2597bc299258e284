// Stand-in for Minecraft's GameEventListener: only what Sanctuary calls.
package net.minecraft.world.level.gameevent;

public class GameEventListener {
}
