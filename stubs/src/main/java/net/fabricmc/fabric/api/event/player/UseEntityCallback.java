// Stand-in for Fabric's UseEntityCallback: only what Sanctuary calls.
package net.fabricmc.fabric.api.event.player;

public class UseEntityCallback {
}
