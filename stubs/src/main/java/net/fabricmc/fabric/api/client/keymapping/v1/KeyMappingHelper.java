// Stand-in for Fabric's KeyMappingHelper: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

public class KeyMappingHelper {
}
