// Stand-in for Fabric's UseItemCallback: only what Sanctuary calls.
package net.fabricmc.fabric.api.event.player;

public class UseItemCallback {
}
