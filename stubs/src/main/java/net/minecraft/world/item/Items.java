// Stand-in for Minecraft's Items: only what Sanctuary calls.
package net.minecraft.world.item;

public class Items {

    public static final net.minecraft.world.item.Item AIR = register("air", new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    public static final net.minecraft.world.item.Item PISTON = register("piston", new BlockItem(net.minecraft.world.level.block.Blocks.PISTON, new net.minecraft.world.item.Item.Properties()));

    public static final net.minecraft.world.item.Item STICKY_PISTON = register("sticky_piston", new BlockItem(net.minecraft.world.level.block.Blocks.STICKY_PISTON, new net.minecraft.world.item.Item.Properties()));
    private static <T extends Item> T register(String name, T item) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM, net.minecraft.resources.Identifier.withDefaultNamespace(name), item);
    }
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item CHICKEN_SPAWN_EGG = register("chicken_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.CHICKEN, new Item.Properties()));
    public static final Item PIG_SPAWN_EGG = register("pig_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.PIG, new Item.Properties()));
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ZOMBIE, new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new Item(new Item.Properties()));
    public static final Item BEETROOT_SOUP = register("beetroot_soup", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new Item(new Item.Properties()));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties()));
    public static final Item CAKE = register("cake", new BlockItem(net.minecraft.world.level.block.Blocks.CAKE, new Item.Properties()));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties()));
    public static final Item CARROT_ON_A_STICK = register("carrot_on_a_stick", new Item(new Item.Properties()));
    public static final Item CHEST_MINECART = register("chest_minecart", new Item(new Item.Properties()));
    public static final Item CLAY = register("clay", new BlockItem(net.minecraft.world.level.block.Blocks.CLAY, new Item.Properties()));
    public static final Item COMMAND_BLOCK_MINECART = register("command_block_minecart", new Item(new Item.Properties()));
    public static final Item CRAFTING_TABLE = register("crafting_table", new BlockItem(net.minecraft.world.level.block.Blocks.CRAFTING_TABLE, new Item.Properties()));
    public static final Item CROSSBOW = register("crossbow", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties()));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties()));
    public static final Item FURNACE_MINECART = register("furnace_minecart", new Item(new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GLOW_BERRIES = register("glow_berries", new Item(new Item.Properties()));
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item GLOW_ITEM_FRAME = register("glow_item_frame", new Item(new Item.Properties()));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new Item(new Item.Properties()));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new Item(new Item.Properties()));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new Item(new Item.Properties()));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item HOPPER_MINECART = register("hopper_minecart", new Item(new Item.Properties()));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties()));
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(new Item.Properties()));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties()));
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new BlockItem(net.minecraft.world.level.block.Blocks.PLAYER_HEAD, new Item.Properties()));
    public static final Item POTATO = register("potato", new Item(new Item.Properties()));
    public static final Item POTION = register("potion", new Item(new Item.Properties()));
    public static final Item RABBIT_STEW = register("rabbit_stew", new Item(new Item.Properties()));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties()));
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties()));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties()));
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties()));
    public static final Item SUSPICIOUS_STEW = register("suspicious_stew", new Item(new Item.Properties()));
    public static final Item TNT = register("tnt", new Item(new Item.Properties()));
    public static final Item TNT_MINECART = register("tnt_minecart", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item(new Item.Properties()));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties()));
    public static final Item OAK_BOAT = register("oak_boat", new BoatItem(null, new Item.Properties().stacksTo(1)));
    public static final Item SPRUCE_BOAT = register("spruce_boat", new BoatItem(null, new Item.Properties().stacksTo(1)));
    public static final Item BIRCH_BOAT = register("birch_boat", new BoatItem(null, new Item.Properties().stacksTo(1)));
    public static final Item JUNGLE_BOAT = register("jungle_boat", new BoatItem(null, new Item.Properties().stacksTo(1)));
    public static final Item ACACIA_BOAT = register("acacia_boat", new BoatItem(null, new Item.Properties().stacksTo(1)));
    public static final Item DARK_OAK_BOAT = register("dark_oak_boat", new BoatItem(null, new Item.Properties().stacksTo(1)));
    public static final Item MANGROVE_BOAT = register("mangrove_boat", new BoatItem(null, new Item.Properties().stacksTo(1)));
    public static final Item CHERRY_BOAT = register("cherry_boat", new BoatItem(null, new Item.Properties().stacksTo(1)));
    public static final Item PALE_OAK_BOAT = register("pale_oak_boat", new BoatItem(null, new Item.Properties().stacksTo(1)));
    public static final Item POPLAR_BOAT = register("poplar_boat", new BoatItem(null, new Item.Properties().stacksTo(1)));
    public static final Item BAMBOO_RAFT = register("bamboo_raft", new BoatItem(null, new Item.Properties().stacksTo(1)));
    /** Loads the class, which registers the vanilla items above (the host does this at start-up). */
    public static void bootstrap() {}

    // Every other vanilla block the stand-in holds gets its BlockItem under the block's id, as in the game,
    // except those the game gives no item of that id. Kept last, after every item field.
    static {
        java.util.Set<String> noItem = java.util.Set.of("bamboo_sapling", "beetroots", "candle_cake", "carrots", "cave_air", "cave_vines",
                "cave_vines_plant", "fire", "lava", "moving_piston", "nether_portal", "piston_head", "pitcher_crop", "potatoes",
                "potted_dead_bush", "redstone_wall_torch", "sweet_berry_bush", "tall_seagrass", "water", "water_cauldron", "wheat");
        for (var entry : net.minecraft.core.registries.BuiltInRegistries.BLOCK.entrySet()) {
            net.minecraft.resources.Identifier id = entry.getKey().identifier();
            if (id.getNamespace().equals("minecraft") && !noItem.contains(id.getPath()) && !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id))
                net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM, id, new BlockItem(entry.getValue(), new Item.Properties()));
        }
    }
}
