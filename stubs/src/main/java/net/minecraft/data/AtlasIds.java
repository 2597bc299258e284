// Stand-in for Minecraft's AtlasIds: only what Sanctuary calls.
package net.minecraft.data;

public class AtlasIds {
}
