// Stand-in for Minecraft's EnvironmentAttributeSystem: only what Sanctuary calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributeSystem {
    public static class Builder {
        /** Changes an attribute's value by the time of day. */
        public interface TimeBasedModifier<T> { T apply(T value, int dayTime); }
        /**
         * Ignores the modifier; Minecraft adds it as a layer.
         */
        public <T> Builder addTimeBasedLayer(EnvironmentAttribute<T> attribute, TimeBasedModifier<T> modifier) { return this; }
    }
    public void invalidateTickCache() { }
}
