// Stand-in for Minecraft's SavedDataStorage: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class SavedDataStorage {
}
