// Stand-in for Fabric's ServerConfigurationNetworking: only what Sanctuary calls.
package net.fabricmc.fabric.api.networking.v1;

public class ServerConfigurationNetworking {
}
