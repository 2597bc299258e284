// Stand-in for Minecraft's PrimedTnt: only what Sanctuary calls.
package net.minecraft.world.entity.item;

public class PrimedTnt {
}
