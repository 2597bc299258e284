// Stand-in for Minecraft's MapItemSavedData: only what Sanctuary calls.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
