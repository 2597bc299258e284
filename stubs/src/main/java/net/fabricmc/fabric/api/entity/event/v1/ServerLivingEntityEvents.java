// Stand-in for Fabric's ServerLivingEntityEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.entity.event.v1;

public class ServerLivingEntityEvents {
}
