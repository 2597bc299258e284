// Stand-in for Fabric's ClientModInitializer: only what Sanctuary calls.
package net.fabricmc.api;

public interface ClientModInitializer {
}
