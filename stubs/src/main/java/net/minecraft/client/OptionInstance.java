// Stand-in for Minecraft's OptionInstance: only what Sanctuary calls.
package net.minecraft.client;

public class OptionInstance {
}
