// Stand-in for Minecraft's GameRuleCategory: only what Sanctuary calls.
package net.minecraft.world.level.gamerules;

public enum GameRuleCategory {
    PLAYER, UPDATES
}
