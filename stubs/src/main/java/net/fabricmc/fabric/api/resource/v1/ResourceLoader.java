// Stand-in for Fabric's ResourceLoader: only what Sanctuary calls.
package net.fabricmc.fabric.api.resource.v1;

public class ResourceLoader {
}
