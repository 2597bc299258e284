// Stand-in for Minecraft's Gizmos: only what Sanctuary calls.
package net.minecraft.gizmos;

public class Gizmos {
}
