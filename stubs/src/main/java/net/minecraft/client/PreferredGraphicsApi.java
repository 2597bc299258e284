// Stand-in for Minecraft's PreferredGraphicsApi: only what Sanctuary calls.
package net.minecraft.client;

public enum PreferredGraphicsApi {
    DEFAULT, OPENGL, VULKAN;

    public com.mojang.renderpearl.api.device.GpuBackend[] getBackendsToTry() {
        return new com.mojang.renderpearl.api.device.GpuBackend[0];
    }
}
