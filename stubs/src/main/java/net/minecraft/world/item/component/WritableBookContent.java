// Stand-in for Minecraft's WritableBookContent: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class WritableBookContent {
}
