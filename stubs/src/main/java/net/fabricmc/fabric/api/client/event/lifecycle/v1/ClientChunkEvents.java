// Stand-in for Fabric's ClientChunkEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientChunkEvents {
}
