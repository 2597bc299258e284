// Stand-in for Fabric's ClientPlayConnectionEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.networking.v1;

public class ClientPlayConnectionEvents {
}
