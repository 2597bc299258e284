// Stand-in for Minecraft's References: only what Sanctuary calls.
package net.minecraft.util.datafix.fixes;

public class References {
}
