// Stand-in for Fabric's QuadEmitter: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public class QuadEmitter {
}
