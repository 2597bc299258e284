// Stand-in for Minecraft's EntityRendererProvider: only what Sanctuary calls.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
}
