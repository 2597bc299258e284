// Stand-in for Minecraft's FogRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.fog;

public class FogRenderer {
    protected static boolean fogEnabled;
}
