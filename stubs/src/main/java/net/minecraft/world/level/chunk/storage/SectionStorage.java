// Stand-in for Minecraft's SectionStorage: only what Sanctuary calls.
package net.minecraft.world.level.chunk.storage;

public class SectionStorage {
}
