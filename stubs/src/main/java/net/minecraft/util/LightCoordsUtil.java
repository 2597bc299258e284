// Stand-in for Minecraft's LightCoordsUtil: only what Sanctuary calls.
package net.minecraft.util;

public class LightCoordsUtil {
}
