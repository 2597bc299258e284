// Stand-in for Minecraft's ItemTags: only what Sanctuary calls.
package net.minecraft.tags;

/**
 * Item tag keys in the default namespace, built as the game builds them.
 */
public class ItemTags {
    public static final TagKey<net.minecraft.world.item.Item> ARROWS = create("arrows");
    public static final TagKey<net.minecraft.world.item.Item> AXES = create("axes");
    public static final TagKey<net.minecraft.world.item.Item> HOES = create("hoes");
    public static final TagKey<net.minecraft.world.item.Item> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.item.Item> WOOL = create("wool");

    private static TagKey<net.minecraft.world.item.Item> create(String name) {
        return TagKey.create(net.minecraft.core.registries.Registries.ITEM, net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }
}
