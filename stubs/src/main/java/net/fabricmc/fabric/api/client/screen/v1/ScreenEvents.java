// Stand-in for Fabric's ScreenEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.screen.v1;

public class ScreenEvents {
}
