// Stand-in for Fabric's ClientLevelEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientLevelEvents {
}
