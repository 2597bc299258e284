// Stand-in for Fabric's PackActivationType: only what Sanctuary calls.
package net.fabricmc.fabric.api.resource.v1.pack;

public class PackActivationType {
}
