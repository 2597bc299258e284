// Stand-in for Minecraft's MapDecorationType: only what Sanctuary calls.
package net.minecraft.world.level.saveddata.maps;

public record MapDecorationType(net.minecraft.resources.Identifier assetId, boolean showOnItemFrame) {
}
