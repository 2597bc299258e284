// Stand-in for Minecraft's LootParams: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot;

public class LootParams {

    public static class Builder {
        private final java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> params = new java.util.HashMap<>();
        private final net.minecraft.server.level.ServerLevel level;

        public Builder(net.minecraft.server.level.ServerLevel level) { this.level = level; }
        /**
         * Ignores keys; Minecraft's checks required parameters against the set and throws when one
         * is missing.
         */
        public LootParams create(net.minecraft.util.context.ContextKeySet keys) { return new LootParams(new java.util.HashMap<>(params)); }

        public <T> Builder withParameter(net.minecraft.util.context.ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(net.minecraft.util.context.ContextKey<T> key) {
            return (T) params.get(key);
        }
    }
    private final java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> values;
    private LootParams(java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> values) { this.values = values; }
}
