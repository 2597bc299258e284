// Stand-in for Minecraft's ContainerEntity: only what Sanctuary calls.
package net.minecraft.world.entity.vehicle;

public class ContainerEntity {
}
