// Stand-in for Fabric's MutableQuadView: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public class MutableQuadView {
}
