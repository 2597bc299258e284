// Stand-in for Minecraft's ConfigurationTask: only what Sanctuary calls.
package net.minecraft.server.network;

public interface ConfigurationTask {
}
