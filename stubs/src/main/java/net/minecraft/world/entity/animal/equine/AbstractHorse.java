// Stand-in for Minecraft's AbstractHorse: only what Sanctuary calls.
package net.minecraft.world.entity.animal.equine;

public class AbstractHorse {
}
