// Stand-in for Minecraft's GameRuleCommand: only what Sanctuary calls.
package net.minecraft.server.commands;

public class GameRuleCommand {
}
