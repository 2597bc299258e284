// Stand-in for Minecraft's Blocks: only what Sanctuary calls.
package net.minecraft.world.level.block;

/**
 * Each constant is a plain Block built from empty default properties and registered under its
 * minecraft id, unlike Minecraft, whose blocks use their own classes and set strength, sound and
 * other properties per block.
 */
public class Blocks {
    public static final Block AIR = register("air");
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster");
    public static final Block ANDESITE = register("andesite");
    public static final Block ANDESITE_STAIRS = register("andesite_stairs");
    public static final Block ANVIL = register("anvil");
    public static final Block AZALEA = register("azalea");
    public static final Block AZURE_BLUET = register("azure_bluet");
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling");
    public static final Block BARREL = register("barrel");
    public static final Block BASALT = register("basalt");
    /**
     * Dye-coloured families are grouped as Dyed with three colours here, where Minecraft declares
     * one field per colour, such as WHITE_WOOL, for all sixteen.
     */
    public static final Dyed BED = new Dyed("bed");
    public static final Block BEDROCK = register("bedrock");
    public static final Block BEETROOTS = register("beetroots");
    public static final Block BIRCH_FENCE = register("birch_fence");
    public static final Block BIRCH_LEAVES = register("birch_leaves");
    public static final Block BIRCH_LOG = register("birch_log");
    public static final Block BIRCH_PLANKS = register("birch_planks");
    public static final Block BIRCH_SLAB = register("birch_slab");
    public static final Block BLACKSTONE = register("blackstone");
    public static final Block BOOKSHELF = register("bookshelf");
    public static final Block BRICKS = register("bricks");
    public static final Block BRICK_SLAB = register("brick_slab");
    public static final Block BRICK_STAIRS = register("brick_stairs");
    public static final Block BRICK_WALL = register("brick_wall");
    public static final Block BROWN_MUSHROOM = register("brown_mushroom");
    public static final Block BUDDING_AMETHYST = register("budding_amethyst");
    public static final Block BUSH = register("bush");
    public static final Block CACTUS = register("cactus");
    public static final Block CAKE = register("cake");
    public static final Block CALCITE = register("calcite");
    public static final Block CAMPFIRE = register("campfire");
    public static final Block CARROTS = register("carrots");
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table");
    public static final Block CAULDRON = register("cauldron");
    public static final Block CAVE_AIR = register("cave_air");
    public static final Block CAVE_VINES = register("cave_vines");
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant");
    public static final Block CHEST = register("chest");
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks");
    public static final Block CHISELED_TUFF = register("chiseled_tuff");
    public static final Block CHISELED_TUFF_BRICKS = register("chiseled_tuff_bricks");
    public static final Block CLAY = register("clay");
    public static final Block COAL_ORE = register("coal_ore");
    public static final Block COARSE_DIRT = register("coarse_dirt");
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs");
    public static final Block COBWEB = register("cobweb");
    public static final Block COMPOSTER = register("composter");
    public static final Dyed CONCRETE = new Dyed("concrete");
    public static final Block COPPER_BLOCK = register("copper_block");
    public static final Block COPPER_ORE = register("copper_ore");
    public static final Block CORNFLOWER = register("cornflower");
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks");
    public static final Block CRAFTING_TABLE = register("crafting_table");
    public static final Block DANDELION = register("dandelion");
    public static final Block DARK_OAK_DOOR = register("dark_oak_door");
    public static final Block DARK_OAK_FENCE = register("dark_oak_fence");
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks");
    public static final Block DARK_OAK_PRESSURE_PLATE = register("dark_oak_pressure_plate");
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab");
    public static final Block DARK_OAK_STAIRS = register("dark_oak_stairs");
    public static final Block DARK_OAK_TRAPDOOR = register("dark_oak_trapdoor");
    public static final Block DEAD_BRAIN_CORAL_BLOCK = register("dead_brain_coral_block");
    public static final Block DEAD_BUBBLE_CORAL = register("dead_bubble_coral");
    public static final Block DEAD_FIRE_CORAL = register("dead_fire_coral");
    public static final Block DEAD_TUBE_CORAL = register("dead_tube_coral");
    public static final Block DEEPSLATE = register("deepslate");
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore");
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore");
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore");
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore");
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore");
    public static final Block DIAMOND_ORE = register("diamond_ore");
    public static final Block DIORITE = register("diorite");
    public static final Block DIRT = register("dirt");
    public static final Block DISPENSER = register("dispenser");
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block");
    public static final Block DROPPER = register("dropper");
    public static final Block EMERALD_BLOCK = register("emerald_block");
    public static final Block EMERALD_ORE = register("emerald_ore");
    public static final Block FARMLAND = register("farmland");
    public static final Block FERN = register("fern");
    public static final Block FIREFLY_BUSH = register("firefly_bush");
    public static final Block FLETCHING_TABLE = register("fletching_table");
    public static final Block FLOWERING_AZALEA = register("flowering_azalea");
    public static final Block FLOWER_POT = register("flower_pot");
    public static final Block FURNACE = register("furnace");
    public static final Block GLASS = register("glass");
    public static final Block GLASS_PANE = register("glass_pane");
    public static final Block GLOWSTONE = register("glowstone");
    public static final Block GLOW_LICHEN = register("glow_lichen");
    public static final Block GOLD_ORE = register("gold_ore");
    public static final Block GRANITE = register("granite");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block GRAVEL = register("gravel");
    public static final Block GRINDSTONE = register("grindstone");
    public static final Block HONEY_BLOCK = register("honey_block");
    public static final Block IRON_BARS = register("iron_bars");
    public static final Block IRON_CHAIN = register("iron_chain");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor");
    public static final Block LADDER = register("ladder");
    public static final Block LANTERN = register("lantern");
    public static final Block LAPIS_ORE = register("lapis_ore");
    public static final Block LARGE_AMETHYST_BUD = register("large_amethyst_bud");
    public static final Block LAVA = register("lava");
    public static final Block LECTERN = register("lectern");
    public static final Block LEVER = register("lever");
    public static final Block LILY_PAD = register("lily_pad");
    public static final Block LOOM = register("loom");
    public static final Block MAGMA_BLOCK = register("magma_block");
    public static final Block MEDIUM_AMETHYST_BUD = register("medium_amethyst_bud");
    public static final Block MELON = register("melon");
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone");
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks");
    public static final Block MOSS_BLOCK = register("moss_block");
    public static final Block MOSS_CARPET = register("moss_carpet");
    public static final Block MOVING_PISTON = register("moving_piston");
    public static final Block MUD = register("mud");
    public static final Block MYCELIUM = register("mycelium");
    public static final Block NETHER_PORTAL = register("nether_portal");
    public static final Block NOTE_BLOCK = register("note_block");
    public static final Block OAK_DOOR = register("oak_door");
    public static final Block OAK_FENCE = register("oak_fence");
    public static final Block OAK_LEAVES = register("oak_leaves");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block OAK_PRESSURE_PLATE = register("oak_pressure_plate");
    public static final Block OAK_SLAB = register("oak_slab");
    public static final Block OAK_STAIRS = register("oak_stairs");
    public static final Block OBSIDIAN = register("obsidian");
    public static final Block OXEYE_DAISY = register("oxeye_daisy");
    public static final Block PACKED_MUD = register("packed_mud");
    public static final Block PISTON = register("piston");
    public static final Block PISTON_HEAD = register("piston_head");
    public static final Block PITCHER_CROP = register("pitcher_crop");
    public static final Block PLAYER_HEAD = register("player_head");
    public static final Block PODZOL = register("podzol");
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone");
    public static final Block POLISHED_ANDESITE = register("polished_andesite");
    public static final Block POLISHED_ANDESITE_STAIRS = register("polished_andesite_stairs");
    public static final Block POLISHED_DIORITE = register("polished_diorite");
    public static final Block POLISHED_DIORITE_SLAB = register("polished_diorite_slab");
    public static final Block POLISHED_DIORITE_STAIRS = register("polished_diorite_stairs");
    public static final Block POLISHED_GRANITE = register("polished_granite");
    public static final Block POLISHED_GRANITE_STAIRS = register("polished_granite_stairs");
    public static final Block POLISHED_TUFF = register("polished_tuff");
    public static final Block POLISHED_TUFF_SLAB = register("polished_tuff_slab");
    public static final Block POPPY = register("poppy");
    public static final Block POTATOES = register("potatoes");
    public static final Block POTENT_SULFUR = register("potent_sulfur");
    public static final Block POTTED_DEAD_BUSH = register("potted_dead_bush");
    public static final Block PUMPKIN = register("pumpkin");
    public static final Block RAIL = register("rail");
    public static final Block REDSTONE_BLOCK = register("redstone_block");
    public static final Block REDSTONE_LAMP = register("redstone_lamp");
    public static final Block REDSTONE_ORE = register("redstone_ore");
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch");
    public static final Block RED_MUSHROOM = register("red_mushroom");
    public static final Block ROOTED_DIRT = register("rooted_dirt");
    public static final Block SAND = register("sand");
    public static final Block SANDSTONE = register("sandstone");
    public static final Block SEAGRASS = register("seagrass");
    public static final Block SEA_LANTERN = register("sea_lantern");
    public static final Block SHORT_GRASS = register("short_grass");
    public static final Block SLIME_BLOCK = register("slime_block");
    public static final Block SMALL_AMETHYST_BUD = register("small_amethyst_bud");
    public static final Block SMITHING_TABLE = register("smithing_table");
    public static final Block SMOKER = register("smoker");
    public static final Block SMOOTH_BASALT = register("smooth_basalt");
    public static final Block SMOOTH_STONE = register("smooth_stone");
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab");
    public static final Block SNOW = register("snow");
    public static final Block SNOW_BLOCK = register("snow_block");
    public static final Block SOUL_CAMPFIRE = register("soul_campfire");
    public static final Block STICKY_PISTON = register("sticky_piston");
    public static final Block STONE = register("stone");
    public static final Block STONECUTTER = register("stonecutter");
    public static final Block STONE_BRICKS = register("stone_bricks");
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab");
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs");
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall");
    public static final Block STONE_STAIRS = register("stone_stairs");
    public static final Block STRIPPED_BIRCH_LOG = register("stripped_birch_log");
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log");
    public static final Block STRIPPED_OAK_WOOD = register("stripped_oak_wood");
    public static final Block STRUCTURE_BLOCK = register("structure_block");
    public static final Block SUGAR_CANE = register("sugar_cane");
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel");
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand");
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush");
    public static final Block TALL_SEAGRASS = register("tall_seagrass");
    public static final Block TINTED_GLASS = register("tinted_glass");
    public static final Block TUFF = register("tuff");
    public static final Block TUFF_BRICKS = register("tuff_bricks");
    public static final Block TUFF_BRICK_SLAB = register("tuff_brick_slab");
    public static final Block TUFF_BRICK_STAIRS = register("tuff_brick_stairs");
    public static final Block VINE = register("vine");
    public static final Block WATER = register("water");
    public static final Block WATER_CAULDRON = register("water_cauldron");
    public static final Block WHEAT = register("wheat");
    public static final Dyed WOOL = new Dyed("wool");

    private Blocks() {
    }

    /** Every vanilla block is a plain Block here; the id only names it in the source. */
    /** The host registers each vanilla block under its id before any mod starts. */
    private static Block register(String id) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK,
                net.minecraft.resources.Identifier.withDefaultNamespace(id), new Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()));
    }

    /** A block of a dye-colour family, registered as <colour>_<family>. */
    private static Block register(String colour, String family) {
        return register(colour + "_" + family);
    }

    public static void bootstrap() {}

    /** A family of one block per dye colour; only the colours the mod picks. */
    public static final class Dyed {
        private final Block white;
        private final Block lightGray;
        private final Block green;

        private Dyed(String family) {
            white = register("white", family);
            lightGray = register("light_gray", family);
            green = register("green", family);
        }

        public Block white() {
            return white;
        }

        public Block lightGray() {
            return lightGray;
        }

        public Block green() {
            return green;
        }
    }
    public static final Block FIRE = register("fire");
    public static final Block CANDLE_CAKE = register("candle_cake");

    // The host registers the items once every block is in (their block items name these blocks). Kept last.
    static {
        net.minecraft.world.item.Items.bootstrap();
    }
}
