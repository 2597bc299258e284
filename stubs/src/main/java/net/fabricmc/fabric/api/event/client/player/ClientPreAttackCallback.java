// Stand-in for Fabric's ClientPreAttackCallback: only what Sanctuary calls.
package net.fabricmc.fabric.api.event.client.player;

public class ClientPreAttackCallback {
}
