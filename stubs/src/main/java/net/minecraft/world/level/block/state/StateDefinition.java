// Stand-in for Minecraft's StateDefinition: only what Sanctuary calls.
package net.minecraft.world.level.block.state;

public class StateDefinition<O, S> {
    private final O owner;

    public StateDefinition(O owner) {
        this.owner = owner;
    }

    /** Any state of the owner: its default one, for a block. */
    @SuppressWarnings("unchecked")
    public S any() {
        return owner instanceof net.minecraft.world.level.block.Block block ? (S) block.defaultBlockState() : null;
    }

    /** The owner's property of that name (those its default state carries), or null. */
    public net.minecraft.world.level.block.state.properties.Property<?> getProperty(String name) {
        if (owner instanceof net.minecraft.world.level.block.Block block) {
            for (net.minecraft.world.level.block.state.properties.Property<?> property : block.defaultBlockState().getProperties()) {
                if (property.getName().equals(name)) return property;
            }
        }
        return null;
    }

    public static class Builder<O, S> {
        private final java.util.List<net.minecraft.world.level.block.state.properties.Property<?>> properties = new java.util.ArrayList<>();

        /**
         * Duplicates are kept here; Minecraft rejects a repeated property name.
         */
        public Builder<O, S> add(net.minecraft.world.level.block.state.properties.Property<?>... added) {
            properties.addAll(java.util.List.of(added));
            return this;
        }
    }
}
