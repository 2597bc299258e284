// Stand-in for Fabric's FabricLoader: only what Sanctuary calls.
package net.fabricmc.loader.api;

public class FabricLoader {
}
