// Stand-in for Fabric's QuadEmitter: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface QuadEmitter extends MutableQuadView {
    /** Changes each emitted quad; a false result drops the quad. */
    @FunctionalInterface interface QuadTransform { boolean transform(MutableQuadView quad); }
    void pushTransform(QuadTransform transform);
    void popTransform();
}
