// Stand-in for Minecraft's GameType: only what Sanctuary calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
}
