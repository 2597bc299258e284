// Stand-in for Fabric's ServerLifecycleEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

public class ServerLifecycleEvents {
}
