// Stand-in for Fabric's ClientLifecycleEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientLifecycleEvents {
}
