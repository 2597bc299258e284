// Stand-in for Fabric's ServerPlayNetworking: only what Sanctuary calls.
package net.fabricmc.fabric.api.networking.v1;

public class ServerPlayNetworking {
}
