// Stand-in for Minecraft's AbstractChestedHorse: only what Sanctuary calls.
package net.minecraft.world.entity.animal.equine;

public class AbstractChestedHorse {
}
