// Stand-in for Fabric's EntityRendererRegistry: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.rendering.v1;

public class EntityRendererRegistry {
}
