// Stand-in for Fabric's PayloadTypeRegistry: only what Sanctuary calls.
package net.fabricmc.fabric.api.networking.v1;

public class PayloadTypeRegistry {
}
