// Stand-in for Minecraft's PlayerAdvancements: only what Sanctuary calls.
package net.minecraft.server;

public class PlayerAdvancements {
    private net.minecraft.server.level.ServerPlayer player;

    public net.minecraft.advancements.AdvancementProgress getOrStartProgress(net.minecraft.advancements.AdvancementHolder advancement) {
        // Fresh empty progress on every call, unlike Minecraft.
        return new net.minecraft.advancements.AdvancementProgress();
    }
}
