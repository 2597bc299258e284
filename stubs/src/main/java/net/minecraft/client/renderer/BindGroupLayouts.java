// Stand-in for Minecraft's BindGroupLayouts: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class BindGroupLayouts {
}
