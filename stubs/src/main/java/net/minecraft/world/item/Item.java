// Stand-in for Minecraft's Item: only what Sanctuary calls.
package net.minecraft.world.item;

/**
 * New stacks copy the components held by its properties; several setters and checks here do less
 * than the game's Item.
 */
public class Item implements net.minecraft.world.level.ItemLike {

    /** Stand-in for Item.TooltipContext: what a tooltip may look up. */
    public interface TooltipContext {
    }

    @Override
    public Item asItem() {
        return this;
    }

    private final Properties properties;

    protected Item() {
        this(new Properties());
    }

    public Item(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components = new java.util.LinkedHashMap<>();
        private net.minecraft.resources.ResourceKey<Item> id;
        public Properties stacksTo(int size) { components.put(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE, size); return this; }
        /**
         * Ignores the rarity, where the game's Properties store it as a component.
         */
        public Properties rarity(net.minecraft.world.item.Rarity rarity) { return this; }
        public Properties setId(net.minecraft.resources.ResourceKey<Item> id) { this.id = id; return this; }
        public Properties useBlockDescriptionPrefix() { return this; }
        public <T> Properties component(net.minecraft.core.component.DataComponentType<T> type, T value) { components.put(type, value); return this; }
    }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public net.minecraft.core.component.DataComponentMap components() { return new net.minecraft.core.component.DataComponentMap(properties.components); }
    public net.minecraft.core.Holder.Reference<Item> builtInRegistryHolder() {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
        return new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, id), this);
    }
    public String getDescriptionId() {
        return properties.id == null ? "item.unknown" : "item." + properties.id.identifier().getNamespace() + "." + properties.id.identifier().getPath();
    }
    public net.minecraft.network.chat.Component getName() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }
    @Override public String toString() { return properties.id == null ? "Item" : properties.id.identifier().toString(); }

    /**
     * Always true here; the game's Item checks its required feature flags.
     */
    public boolean isEnabled(net.minecraft.world.flag.FeatureFlagSet enabled) {
        return true;
    }

    public boolean canDestroyBlock(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.LivingEntity entity) {
        return true;
    }
}
