// Stand-in for Minecraft's SpawnEggItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class SpawnEggItem extends net.minecraft.world.item.Item {
    /** The registered spawn egg of that entity type, if there is one. */
    public static java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.item.Item>> byId(net.minecraft.world.entity.EntityType<?> type) {
        for (Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            if (item instanceof SpawnEggItem egg && egg.defaultType == type) return java.util.Optional.of(item.builtInRegistryHolder());
        }
        return java.util.Optional.empty();
    }
    private final net.minecraft.world.entity.EntityType<?> defaultType;

    public SpawnEggItem(net.minecraft.world.entity.EntityType<?> defaultType, Item.Properties properties) {
        super(properties);
        this.defaultType = defaultType;
    }
    /** The entity type an egg spawns: the egg item's own type in the stand-in. */
    public static net.minecraft.world.entity.EntityType<?> getType(ItemStack stack) {
        return stack.getItem() instanceof SpawnEggItem egg ? egg.defaultType : null;
    }
}
