// Stand-in for Fabric's ServerChunkEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

public class ServerChunkEvents {
}
