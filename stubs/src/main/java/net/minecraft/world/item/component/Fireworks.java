// Stand-in for Minecraft's Fireworks: only what Sanctuary calls.
package net.minecraft.world.item.component;

public record Fireworks(int flightDuration, java.util.List<Object> explosions) {
}
