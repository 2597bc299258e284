// Stand-in for Fabric's ServerPlayerEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.entity.event.v1;

public class ServerPlayerEvents {
}
