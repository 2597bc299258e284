// Stand-in for Fabric's AttackBlockCallback: only what Sanctuary calls.
package net.fabricmc.fabric.api.event.player;

public class AttackBlockCallback {
}
