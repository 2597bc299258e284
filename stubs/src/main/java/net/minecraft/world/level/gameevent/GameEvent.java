// Stand-in for Minecraft's GameEvent: only what Sanctuary calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
