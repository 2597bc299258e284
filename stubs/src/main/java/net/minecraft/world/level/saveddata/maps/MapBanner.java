// Stand-in for Minecraft's MapBanner: only what Sanctuary calls.
package net.minecraft.world.level.saveddata.maps;

public class MapBanner {
}
