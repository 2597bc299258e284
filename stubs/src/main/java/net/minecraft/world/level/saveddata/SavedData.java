// Stand-in for Minecraft's SavedData: only what Sanctuary calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
