// Stand-in for Minecraft's BlockItemStateProperties: only what Sanctuary calls.
package net.minecraft.world.item.component;

public record BlockItemStateProperties(java.util.Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(java.util.Map.of());

    public <T extends Comparable<T>> BlockItemStateProperties with(net.minecraft.world.level.block.state.properties.Property<T> property, T value) {
        java.util.Map<String, String> next = new java.util.LinkedHashMap<>(properties);
        next.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(java.util.Map.copyOf(next));
    }
    public <T extends Comparable<T>> T get(net.minecraft.world.level.block.state.properties.Property<T> property) {
        String name = properties.get(property.getName());
        if (name == null) return null;
        for (T value : property.getPossibleValues()) if (property.getName(value).equals(name)) return value;
        return null;
    }
    /** The stand-in keeps the stored names; the state is returned as handed in. */
    public net.minecraft.world.level.block.state.BlockState apply(net.minecraft.world.level.block.state.BlockState state) { return state; }
    public boolean isEmpty() { return properties.isEmpty(); }
}
