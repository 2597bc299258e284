// Stand-in for Minecraft's DataComponents: only what Sanctuary calls.
package net.minecraft.core.component;

/**
 * Each type here is a bare named object that is equal only to itself, enters no registry and
 * carries no codec, unlike Minecraft, which builds every component type with its codecs and
 * registers it in the data component type registry.
 */
public class DataComponents {
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = DataComponentType.named("custom_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = DataComponentType.named("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = DataComponentType.named("max_damage");
    public static final DataComponentType<Integer> DAMAGE = DataComponentType.named("damage");
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = DataComponentType.named("custom_name");
    public static final DataComponentType<net.minecraft.network.chat.Component> ITEM_NAME = DataComponentType.named("item_name");
    public static final DataComponentType<net.minecraft.world.item.component.ItemLore> LORE = DataComponentType.named("lore");
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = DataComponentType.named("food");
    public static final DataComponentType<net.minecraft.world.item.component.Consumable> CONSUMABLE = DataComponentType.named("consumable");
    public static final DataComponentType<net.minecraft.world.item.component.Weapon> WEAPON = DataComponentType.named("weapon");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = DataComponentType.named("enchantment_glint_override");
    public static final DataComponentType<net.minecraft.world.level.saveddata.maps.MapId> MAP_ID = DataComponentType.named("map_id");
    public static final DataComponentType<net.minecraft.world.item.component.MapDecorations> MAP_DECORATIONS = DataComponentType.named("map_decorations");
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = DataComponentType.named("potion_contents");
    public static final DataComponentType<net.minecraft.world.item.component.WritableBookContent> WRITABLE_BOOK_CONTENT = DataComponentType.named("writable_book_content");
    public static final DataComponentType<net.minecraft.world.item.component.TypedEntityData<net.minecraft.world.entity.EntityType<?>>> ENTITY_DATA = DataComponentType.named("entity_data");
    public static final DataComponentType<net.minecraft.world.item.component.TypedEntityData<net.minecraft.world.level.block.entity.BlockEntityType<?>>> BLOCK_ENTITY_DATA = DataComponentType.named("block_entity_data");
    public static final DataComponentType<net.minecraft.world.item.component.ResolvableProfile> PROFILE = DataComponentType.named("profile");
    public static final DataComponentType<net.minecraft.world.item.component.Fireworks> FIREWORKS = DataComponentType.named("fireworks");
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = DataComponentType.named("container");
    public static final DataComponentType<net.minecraft.world.item.component.BlockItemStateProperties> BLOCK_STATE = DataComponentType.named("block_state");
    public static final DataComponentType<net.minecraft.world.level.block.entity.SignText> SIGN_TEXT_FRONT = DataComponentType.named("sign_text_front");
    public static final DataComponentType<net.minecraft.world.level.block.entity.SignText> SIGN_TEXT_BACK = DataComponentType.named("sign_text_back");
}
