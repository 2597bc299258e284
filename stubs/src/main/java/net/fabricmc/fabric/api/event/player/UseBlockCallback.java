// Stand-in for Fabric's UseBlockCallback: only what Sanctuary calls.
package net.fabricmc.fabric.api.event.player;

public class UseBlockCallback {
}
