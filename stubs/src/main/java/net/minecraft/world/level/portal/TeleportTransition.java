// Stand-in for Minecraft's TeleportTransition: only what Sanctuary calls.
package net.minecraft.world.level.portal;

public record TeleportTransition(net.minecraft.server.level.ServerLevel newLevel) {
}
