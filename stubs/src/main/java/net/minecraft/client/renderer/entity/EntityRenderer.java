// Stand-in for Minecraft's EntityRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T, U> {
}
