// Stand-in for Fabric's AttackEntityCallback: only what Sanctuary calls.
package net.fabricmc.fabric.api.event.player;

public class AttackEntityCallback {
}
