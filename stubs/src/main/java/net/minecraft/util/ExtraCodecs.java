// Stand-in for Minecraft's ExtraCodecs: only what Sanctuary calls.
package net.minecraft.util;

public class ExtraCodecs {
    public static class LateBoundIdMapper<I, V> {
        private final java.util.Map<I, V> byId = new java.util.LinkedHashMap<>();
    
        public LateBoundIdMapper<I, V> put(I id, V value) {
            byId.put(id, value);
            return this;
        }
    }
}
