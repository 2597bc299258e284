// Stand-in for Minecraft's Commands: only what Sanctuary calls.
package net.minecraft.commands;

public class Commands {
}
