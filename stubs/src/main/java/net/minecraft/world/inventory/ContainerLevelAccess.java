// Stand-in for Minecraft's ContainerLevelAccess: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
}
