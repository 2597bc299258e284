// Stand-in for the host's EnvironmentAttributeProbe: only what Sanctuary calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributeProbe {
    /**
     * Always null here; Minecraft returns the attribute's value.
     */
    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) { return null; }
}
