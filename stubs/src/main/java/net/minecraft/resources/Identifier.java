// Stand-in for Minecraft's Identifier: only what Sanctuary calls.
package net.minecraft.resources;

public class Identifier {
}
