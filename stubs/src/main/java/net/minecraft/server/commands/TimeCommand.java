// Stand-in for Minecraft's TimeCommand: only what Sanctuary calls.
package net.minecraft.server.commands;

public class TimeCommand {
}
