// Stand-in for the host's EnvironmentAttribute: only what Sanctuary calls.
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<T> {
    private final String name;
    public EnvironmentAttribute(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
