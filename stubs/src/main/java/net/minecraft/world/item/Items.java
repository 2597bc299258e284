// Stand-in for Minecraft's Items: only what Sanctuary calls.
package net.minecraft.world.item;

/**
 * Registers, as the class loads, a chosen set of vanilla items in the built-in item registry under
 * default-namespace ids, then a plain BlockItem for each remaining vanilla block id. Unlike the
 * game, every entry other than the spawn eggs and boats is a bare Item or BlockItem with default
 * properties, so it carries none of the game's item subclasses or its durability, food or
 * stack-size settings.
 */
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
    public static final Item ALLAY_SPAWN_EGG = register("allay_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ALLAY, new Item.Properties()));
    public static final Item ARMADILLO_SPAWN_EGG = register("armadillo_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ARMADILLO, new Item.Properties()));
    public static final Item AXOLOTL_SPAWN_EGG = register("axolotl_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.AXOLOTL, new Item.Properties()));
    public static final Item BAT_SPAWN_EGG = register("bat_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.BAT, new Item.Properties()));
    public static final Item BEE_SPAWN_EGG = register("bee_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.BEE, new Item.Properties()));
    public static final Item BLAZE_SPAWN_EGG = register("blaze_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.BLAZE, new Item.Properties()));
    public static final Item BOGGED_SPAWN_EGG = register("bogged_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.BOGGED, new Item.Properties()));
    public static final Item BREEZE_SPAWN_EGG = register("breeze_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.BREEZE, new Item.Properties()));
    public static final Item CAMEL_SPAWN_EGG = register("camel_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.CAMEL, new Item.Properties()));
    public static final Item CAMEL_HUSK_SPAWN_EGG = register("camel_husk_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.CAMEL_HUSK, new Item.Properties()));
    public static final Item CAT_SPAWN_EGG = register("cat_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.CAT, new Item.Properties()));
    public static final Item CAVE_SPIDER_SPAWN_EGG = register("cave_spider_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.CAVE_SPIDER, new Item.Properties()));
    public static final Item COD_SPAWN_EGG = register("cod_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.COD, new Item.Properties()));
    public static final Item COPPER_GOLEM_SPAWN_EGG = register("copper_golem_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.COPPER_GOLEM, new Item.Properties()));
    public static final Item COW_SPAWN_EGG = register("cow_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.COW, new Item.Properties()));
    public static final Item CREAKING_SPAWN_EGG = register("creaking_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.CREAKING, new Item.Properties()));
    public static final Item CREEPER_SPAWN_EGG = register("creeper_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.CREEPER, new Item.Properties()));
    public static final Item DOLPHIN_SPAWN_EGG = register("dolphin_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.DOLPHIN, new Item.Properties()));
    public static final Item DONKEY_SPAWN_EGG = register("donkey_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.DONKEY, new Item.Properties()));
    public static final Item DROWNED_SPAWN_EGG = register("drowned_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.DROWNED, new Item.Properties()));
    public static final Item ELDER_GUARDIAN_SPAWN_EGG = register("elder_guardian_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ELDER_GUARDIAN, new Item.Properties()));
    public static final Item ENDER_DRAGON_SPAWN_EGG = register("ender_dragon_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ENDER_DRAGON, new Item.Properties()));
    public static final Item ENDERMAN_SPAWN_EGG = register("enderman_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ENDERMAN, new Item.Properties()));
    public static final Item ENDERMITE_SPAWN_EGG = register("endermite_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ENDERMITE, new Item.Properties()));
    public static final Item EVOKER_SPAWN_EGG = register("evoker_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.EVOKER, new Item.Properties()));
    public static final Item FOX_SPAWN_EGG = register("fox_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.FOX, new Item.Properties()));
    public static final Item FROG_SPAWN_EGG = register("frog_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.FROG, new Item.Properties()));
    public static final Item GHAST_SPAWN_EGG = register("ghast_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.GHAST, new Item.Properties()));
    public static final Item GLOW_SQUID_SPAWN_EGG = register("glow_squid_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.GLOW_SQUID, new Item.Properties()));
    public static final Item GOAT_SPAWN_EGG = register("goat_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.GOAT, new Item.Properties()));
    public static final Item GUARDIAN_SPAWN_EGG = register("guardian_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.GUARDIAN, new Item.Properties()));
    public static final Item HAPPY_GHAST_SPAWN_EGG = register("happy_ghast_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.HAPPY_GHAST, new Item.Properties()));
    public static final Item HOGLIN_SPAWN_EGG = register("hoglin_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.HOGLIN, new Item.Properties()));
    public static final Item HORSE_SPAWN_EGG = register("horse_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.HORSE, new Item.Properties()));
    public static final Item HUSK_SPAWN_EGG = register("husk_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.HUSK, new Item.Properties()));
    public static final Item IRON_GOLEM_SPAWN_EGG = register("iron_golem_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.IRON_GOLEM, new Item.Properties()));
    public static final Item LLAMA_SPAWN_EGG = register("llama_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.LLAMA, new Item.Properties()));
    public static final Item MAGMA_CUBE_SPAWN_EGG = register("magma_cube_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.MAGMA_CUBE, new Item.Properties()));
    public static final Item MOOSHROOM_SPAWN_EGG = register("mooshroom_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.MOOSHROOM, new Item.Properties()));
    public static final Item MULE_SPAWN_EGG = register("mule_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.MULE, new Item.Properties()));
    public static final Item NAUTILUS_SPAWN_EGG = register("nautilus_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.NAUTILUS, new Item.Properties()));
    public static final Item OCELOT_SPAWN_EGG = register("ocelot_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.OCELOT, new Item.Properties()));
    public static final Item PANDA_SPAWN_EGG = register("panda_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.PANDA, new Item.Properties()));
    public static final Item PARCHED_SPAWN_EGG = register("parched_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.PARCHED, new Item.Properties()));
    public static final Item PARROT_SPAWN_EGG = register("parrot_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.PARROT, new Item.Properties()));
    public static final Item PHANTOM_SPAWN_EGG = register("phantom_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.PHANTOM, new Item.Properties()));
    public static final Item PIGLIN_SPAWN_EGG = register("piglin_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.PIGLIN, new Item.Properties()));
    public static final Item PIGLIN_BRUTE_SPAWN_EGG = register("piglin_brute_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.PIGLIN_BRUTE, new Item.Properties()));
    public static final Item PILLAGER_SPAWN_EGG = register("pillager_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.PILLAGER, new Item.Properties()));
    public static final Item POLAR_BEAR_SPAWN_EGG = register("polar_bear_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.POLAR_BEAR, new Item.Properties()));
    public static final Item PUFFERFISH_SPAWN_EGG = register("pufferfish_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.PUFFERFISH, new Item.Properties()));
    public static final Item RABBIT_SPAWN_EGG = register("rabbit_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.RABBIT, new Item.Properties()));
    public static final Item RAVAGER_SPAWN_EGG = register("ravager_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.RAVAGER, new Item.Properties()));
    public static final Item SALMON_SPAWN_EGG = register("salmon_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SALMON, new Item.Properties()));
    public static final Item SHEEP_SPAWN_EGG = register("sheep_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SHEEP, new Item.Properties()));
    public static final Item SHULKER_SPAWN_EGG = register("shulker_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SHULKER, new Item.Properties()));
    public static final Item SILVERFISH_SPAWN_EGG = register("silverfish_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SILVERFISH, new Item.Properties()));
    public static final Item SKELETON_SPAWN_EGG = register("skeleton_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SKELETON, new Item.Properties()));
    public static final Item SKELETON_HORSE_SPAWN_EGG = register("skeleton_horse_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SKELETON_HORSE, new Item.Properties()));
    public static final Item SLIME_SPAWN_EGG = register("slime_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SLIME, new Item.Properties()));
    public static final Item SNIFFER_SPAWN_EGG = register("sniffer_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SNIFFER, new Item.Properties()));
    public static final Item SNOW_GOLEM_SPAWN_EGG = register("snow_golem_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SNOW_GOLEM, new Item.Properties()));
    public static final Item SPIDER_SPAWN_EGG = register("spider_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SPIDER, new Item.Properties()));
    public static final Item SQUID_SPAWN_EGG = register("squid_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SQUID, new Item.Properties()));
    public static final Item STRAY_SPAWN_EGG = register("stray_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.STRAY, new Item.Properties()));
    public static final Item STRIDER_SPAWN_EGG = register("strider_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.STRIDER, new Item.Properties()));
    public static final Item SULFUR_CUBE_SPAWN_EGG = register("sulfur_cube_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.SULFUR_CUBE, new Item.Properties()));
    public static final Item TADPOLE_SPAWN_EGG = register("tadpole_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.TADPOLE, new Item.Properties()));
    public static final Item TRADER_LLAMA_SPAWN_EGG = register("trader_llama_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.TRADER_LLAMA, new Item.Properties()));
    public static final Item TROPICAL_FISH_SPAWN_EGG = register("tropical_fish_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.TROPICAL_FISH, new Item.Properties()));
    public static final Item TURTLE_SPAWN_EGG = register("turtle_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.TURTLE, new Item.Properties()));
    public static final Item VEX_SPAWN_EGG = register("vex_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.VEX, new Item.Properties()));
    public static final Item VILLAGER_SPAWN_EGG = register("villager_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.VILLAGER, new Item.Properties()));
    public static final Item VINDICATOR_SPAWN_EGG = register("vindicator_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.VINDICATOR, new Item.Properties()));
    public static final Item WANDERING_TRADER_SPAWN_EGG = register("wandering_trader_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.WANDERING_TRADER, new Item.Properties()));
    public static final Item WARDEN_SPAWN_EGG = register("warden_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.WARDEN, new Item.Properties()));
    public static final Item WITCH_SPAWN_EGG = register("witch_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.WITCH, new Item.Properties()));
    public static final Item WITHER_SPAWN_EGG = register("wither_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.WITHER, new Item.Properties()));
    public static final Item WITHER_SKELETON_SPAWN_EGG = register("wither_skeleton_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.WITHER_SKELETON, new Item.Properties()));
    public static final Item WOLF_SPAWN_EGG = register("wolf_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.WOLF, new Item.Properties()));
    public static final Item ZOGLIN_SPAWN_EGG = register("zoglin_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ZOGLIN, new Item.Properties()));
    public static final Item ZOMBIE_HORSE_SPAWN_EGG = register("zombie_horse_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ZOMBIE_HORSE, new Item.Properties()));
    public static final Item ZOMBIE_NAUTILUS_SPAWN_EGG = register("zombie_nautilus_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ZOMBIE_NAUTILUS, new Item.Properties()));
    public static final Item ZOMBIE_VILLAGER_SPAWN_EGG = register("zombie_villager_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ZOMBIE_VILLAGER, new Item.Properties()));
    public static final Item ZOMBIFIED_PIGLIN_SPAWN_EGG = register("zombified_piglin_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityTypes.ZOMBIFIED_PIGLIN, new Item.Properties()));
    /**
     * Arrows, bows, crossbows, potions, stews, buckets and armour are plain Item with default
     * properties here, whereas the game builds them as their own item classes with settings such
     * as stack size or durability.
     */
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new Item(new Item.Properties()));
    public static final Item BEETROOT_SOUP = register("beetroot_soup", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new Item(new Item.Properties()));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties()));
    /**
     * In the game the cake item stacks to 1; here it takes default properties.
     */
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
    /**
     * Plain Item here, whereas the game's tnt item is a BlockItem for the TNT block; because this
     * id is taken first, the closing loop also skips a tnt block if the block registry holds one.
     */
    public static final Item TNT = register("tnt", new Item(new Item.Properties()));
    public static final Item TNT_MINECART = register("tnt_minecart", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item(new Item.Properties()));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties()));
    /**
     * Each boat item holds a null boat entity type here, whereas the game's BoatItem holds the
     * boat or raft entity type it places.
     */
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
            // Each block gets a plain BlockItem here, whereas the game gives some blocks other
            // item classes, such as a double-high item for doors or a bed item for beds.
            if (id.getNamespace().equals("minecraft") && !noItem.contains(id.getPath()) && !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id))
                net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM, id, new BlockItem(entry.getValue(), new Item.Properties()));
        }
    }
}
