// Stand-in for Minecraft's LivingEntityRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T, U, V> {
}
