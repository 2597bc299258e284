// Stand-in for the host's Frustum: only what Sanctuary calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
