// Stand-in for Fabric's ServerConfigurationConnectionEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.networking.v1;

public class ServerConfigurationConnectionEvents {
}
