// Stand-in for Minecraft's CustomData: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class CustomData {
}
