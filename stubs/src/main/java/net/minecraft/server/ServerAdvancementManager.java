// Stand-in for Minecraft's ServerAdvancementManager: only what Sanctuary calls.
package net.minecraft.server;

public class ServerAdvancementManager {
    public net.minecraft.advancements.AdvancementHolder get(net.minecraft.resources.Identifier id) {
        return null;
    }

    public java.util.Collection<net.minecraft.advancements.AdvancementHolder> getAllAdvancements() {
        return java.util.List.of();
    }
}
