// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl: only what Sanctuary calls.
package net.minecraft.server.network;

public class ServerConfigurationPacketListenerImpl {
    protected com.mojang.authlib.GameProfile gameProfile;
    private boolean accepting = true;
    /** The channels the client declared it can receive, and the payloads sent to it. */
    public final java.util.Set<net.minecraft.resources.Identifier> channels = new java.util.HashSet<>();
    public final java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> payloads = new java.util.ArrayList<>();
    private final java.util.List<ConfigurationTask> tasks = new java.util.ArrayList<>();

    public void disconnect(net.minecraft.network.chat.Component reason) { accepting = false; }

    public boolean isAcceptingMessages() { return accepting; }

    /** Fabric's hook to queue a configuration task. */
    public void addTask(ConfigurationTask task) { tasks.add(task); }

    /**
     * Tasks never start here; completing drops them, unchecked, unlike Minecraft.
     */
    public void completeTask(ConfigurationTask.Type type) { tasks.removeIf(task -> task.type().equals(type)); }
}
