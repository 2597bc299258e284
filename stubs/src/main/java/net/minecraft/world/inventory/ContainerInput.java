// Stand-in for Minecraft's ContainerInput: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class ContainerInput {
}
