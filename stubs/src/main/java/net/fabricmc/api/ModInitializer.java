// Stand-in for Fabric's ModInitializer: only what Sanctuary calls.
package net.fabricmc.api;

public interface ModInitializer {
}
