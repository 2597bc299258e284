// Stand-in for Minecraft's LootContext: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot;

public class LootContext {
    private final net.minecraft.server.level.ServerLevel level;
    private final java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> params;

    public LootContext(net.minecraft.server.level.ServerLevel level, java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> params) {
        this.level = level;
        this.params = params;
    }

    public net.minecraft.server.level.ServerLevel getLevel() {
        return level;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(net.minecraft.util.context.ContextKey<T> key) {
        return (T) params.get(key);
    }
}
