// Stand-in for Minecraft's DataVersion: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public record DataVersion(int version) {
}
