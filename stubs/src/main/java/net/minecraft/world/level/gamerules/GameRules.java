// Stand-in for Minecraft's GameRules: only what Sanctuary calls.
package net.minecraft.world.level.gamerules;

public class GameRules {
}
