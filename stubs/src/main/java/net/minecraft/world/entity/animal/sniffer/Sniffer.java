// Stand-in for Minecraft's Sniffer: only what Sanctuary calls.
package net.minecraft.world.entity.animal.sniffer;

public class Sniffer extends net.minecraft.world.entity.animal.Animal {
}
