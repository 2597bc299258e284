// Stand-in for Fabric's MutableQuadView: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface MutableQuadView {
    float u(int vertex);
    float v(int vertex);
    MutableQuadView uv(int vertex, float u, float v);
}
