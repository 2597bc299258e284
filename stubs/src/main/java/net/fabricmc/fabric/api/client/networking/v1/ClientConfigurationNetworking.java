// Stand-in for Fabric's ClientConfigurationNetworking: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.networking.v1;

public class ClientConfigurationNetworking {
}
