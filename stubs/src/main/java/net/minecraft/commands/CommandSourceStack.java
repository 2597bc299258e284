// Stand-in for Minecraft's CommandSourceStack: only what Sanctuary calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
