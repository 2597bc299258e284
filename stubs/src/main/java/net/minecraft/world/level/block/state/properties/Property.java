// Stand-in for Minecraft's Property: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {

    /**
     * This is always empty here, while Minecraft's Property returns the name it was built with.
     */
    public String getName() {
        return "";
    }

    public java.util.List<T> getPossibleValues() {
        return java.util.List.of();
    }

    public String getName(T value) {
        return value instanceof net.minecraft.util.StringRepresentable named ? named.getSerializedName() : String.valueOf(value);
    }

    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        public String valueName() {
            return property.getName(value);
        }
    }
}
