// Stand-in for Minecraft's ContainerListener: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class ContainerListener {
}
