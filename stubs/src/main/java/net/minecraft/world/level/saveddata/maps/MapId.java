// Stand-in for Minecraft's MapId: only what Sanctuary calls.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
