// Stand-in for Minecraft's ResourceArgument: only what Sanctuary calls.
package net.minecraft.commands.arguments;

public class ResourceArgument {
}
