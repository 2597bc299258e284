// Stand-in for Minecraft's MapDecorationTypes: only what Sanctuary calls.
package net.minecraft.world.level.saveddata.maps;

public class MapDecorationTypes {
}
