// Stand-in for Minecraft's SavedDataType: only what Sanctuary calls.
package net.minecraft.world.level.saveddata;

public class SavedDataType<T> {
}
