// Stand-in for Minecraft's TropicalFish: only what Sanctuary calls.
package net.minecraft.world.entity.animal.fish;

public class TropicalFish {
}
