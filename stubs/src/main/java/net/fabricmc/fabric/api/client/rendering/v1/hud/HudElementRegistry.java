// Stand-in for Fabric's HudElementRegistry: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

public class HudElementRegistry {
}
