// Stand-in for Minecraft's GameEventListenerRegistry: only what Sanctuary calls.
package net.minecraft.world.level.gameevent;

public class GameEventListenerRegistry {
}
