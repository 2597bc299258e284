// Stand-in for Minecraft's ItemModelResolver: only what Sanctuary calls.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
