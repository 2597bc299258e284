// Stand-in for Minecraft's EntityTypes: only what Sanctuary calls.
package net.minecraft.world.entity;

/**
 * Every type here gets the builder's default 0.6 by 1.8 size, so eye height is 1.8 × 0.85 = 1.53,
 * and none is fire immune; in Minecraft each type sets its own size, eye height and fire immunity.
 */
public class EntityTypes {
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = type("villager", MobCategory.MISC, net.minecraft.world.entity.npc.villager.Villager::new);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = type("zombie", MobCategory.MONSTER, net.minecraft.world.entity.monster.zombie.Zombie::new);

    public static final EntityType<net.minecraft.world.entity.Mob> ALLAY = type("allay", MobCategory.CREATURE, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.Mob> BAT = type("bat", MobCategory.AMBIENT, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> BEE = type("bee", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> GOAT = type("goat", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> BLAZE = type("blaze", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> BREEZE = type("breeze", MobCategory.MONSTER, EntityTypes::monster);
    /**
     * Types made through the two-argument type call carry no factory, so EntityType.create returns
     * null for them, whereas Minecraft's types create the entity.
     */
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge> BREEZE_WIND_CHARGE = type("breeze_wind_charge", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> CAVE_SPIDER = type("cave_spider", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> SPIDER = type("spider", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.Entity> CHEST_MINECART = type("chest_minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.Entity> COMMAND_BLOCK_MINECART = type("command_block_minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.Entity> FURNACE_MINECART = type("furnace_minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.Entity> HOPPER_MINECART = type("hopper_minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.Entity> MINECART = type("minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.Entity> TNT_MINECART = type("tnt_minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.animal.chicken.Chicken> CHICKEN = type("chicken", MobCategory.CREATURE, net.minecraft.world.entity.animal.chicken.Chicken::new);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> ELDER_GUARDIAN = type("elder_guardian", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EnderDragon> ENDER_DRAGON = type("ender_dragon", MobCategory.MONSTER, net.minecraft.world.entity.boss.enderdragon.EnderDragon::new);
    public static final EntityType<net.minecraft.world.entity.animal.frog.Frog> FROG = type("frog", MobCategory.CREATURE, net.minecraft.world.entity.animal.frog.Frog::new);
    public static final EntityType<net.minecraft.world.entity.projectile.LlamaSpit> LLAMA_SPIT = type("llama_spit", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> NAUTILUS = type("nautilus", MobCategory.WATER_CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> ZOMBIE_NAUTILUS = type("zombie_nautilus", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.animal.parrot.Parrot> PARROT = type("parrot", MobCategory.CREATURE, net.minecraft.world.entity.animal.parrot.Parrot::new);
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = type("pig", MobCategory.CREATURE, net.minecraft.world.entity.animal.pig.Pig::new);
    /**
     * canSerialize gives true for the player type here because noSave is never called, while
     * Minecraft builds its player type with noSave and noSummon.
     */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = type("player", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> STRIDER = type("strider", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.Mob> TADPOLE = type("tadpole", MobCategory.WATER_CREATURE, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.fish.TropicalFish> TROPICAL_FISH = type("tropical_fish", MobCategory.WATER_AMBIENT, net.minecraft.world.entity.animal.fish.TropicalFish::new);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> WARDEN = type("warden", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> WITHER = type("wither", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.ZombifiedPiglin> ZOMBIFIED_PIGLIN = type("zombified_piglin", MobCategory.MONSTER, net.minecraft.world.entity.monster.zombie.ZombifiedPiglin::new);
    public static final EntityType<net.minecraft.world.entity.animal.feline.Cat> CAT = type("cat", MobCategory.CREATURE, net.minecraft.world.entity.animal.feline.Cat::new);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> CREAKING = type("creaking", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> FOX = type("fox", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> OCELOT = type("ocelot", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.wolf.Wolf> WOLF = type("wolf", MobCategory.CREATURE, net.minecraft.world.entity.animal.wolf.Wolf::new);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> ARMADILLO = type("armadillo", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> AXOLOTL = type("axolotl", MobCategory.AXOLOTLS, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> BOGGED = type("bogged", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> CAMEL = type("camel", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> CAMEL_HUSK = type("camel_husk", MobCategory.MONSTER, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.Mob> COD = type("cod", MobCategory.WATER_AMBIENT, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.Mob> COPPER_GOLEM = type("copper_golem", MobCategory.MISC, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> COW = type("cow", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> CREEPER = type("creeper", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.Mob> DOLPHIN = type("dolphin", MobCategory.WATER_CREATURE, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> DONKEY = type("donkey", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> DROWNED = type("drowned", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> ENDERMAN = type("enderman", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> ENDERMITE = type("endermite", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> EVOKER = type("evoker", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.Mob> GHAST = type("ghast", MobCategory.MONSTER, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.Mob> GLOW_SQUID = type("glow_squid", MobCategory.UNDERGROUND_WATER_CREATURE, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> GUARDIAN = type("guardian", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> HAPPY_GHAST = type("happy_ghast", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> HOGLIN = type("hoglin", MobCategory.MONSTER, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> HORSE = type("horse", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> HUSK = type("husk", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.Mob> IRON_GOLEM = type("iron_golem", MobCategory.MISC, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> LLAMA = type("llama", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.Mob> MAGMA_CUBE = type("magma_cube", MobCategory.MONSTER, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> MOOSHROOM = type("mooshroom", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> MULE = type("mule", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> PANDA = type("panda", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> PARCHED = type("parched", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.Mob> PHANTOM = type("phantom", MobCategory.MONSTER, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> PIGLIN = type("piglin", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> PIGLIN_BRUTE = type("piglin_brute", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> PILLAGER = type("pillager", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> POLAR_BEAR = type("polar_bear", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.Mob> PUFFERFISH = type("pufferfish", MobCategory.WATER_AMBIENT, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> RABBIT = type("rabbit", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> RAVAGER = type("ravager", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.Mob> SALMON = type("salmon", MobCategory.WATER_AMBIENT, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> SHEEP = type("sheep", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.Mob> SHULKER = type("shulker", MobCategory.MONSTER, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> SILVERFISH = type("silverfish", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> SKELETON = type("skeleton", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> SKELETON_HORSE = type("skeleton_horse", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.Mob> SLIME = type("slime", MobCategory.MONSTER, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> SNIFFER = type("sniffer", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.Mob> SNOW_GOLEM = type("snow_golem", MobCategory.MISC, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.Mob> SQUID = type("squid", MobCategory.WATER_CREATURE, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> STRAY = type("stray", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.Mob> SULFUR_CUBE = type("sulfur_cube", MobCategory.MONSTER, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> TRADER_LLAMA = type("trader_llama", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> TURTLE = type("turtle", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> VEX = type("vex", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> VINDICATOR = type("vindicator", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.Mob> WANDERING_TRADER = type("wandering_trader", MobCategory.CREATURE, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> WITCH = type("witch", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> WITHER_SKELETON = type("wither_skeleton", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> ZOGLIN = type("zoglin", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> ZOMBIE_HORSE = type("zombie_horse", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> ZOMBIE_VILLAGER = type("zombie_villager", MobCategory.MONSTER, EntityTypes::monster);

    /** Plain bodies for the mob types whose host class is abstract: no AI, no simulation. */
    private static Mob mob(EntityType<Mob> type, net.minecraft.world.level.Level level) { return new Mob(type, level) {}; }
    /**
     * Each body is a fresh anonymous subclass, so an entity made for BEE is only an Animal here,
     * not Minecraft's own class for that type.
     */
    private static net.minecraft.world.entity.animal.Animal animal(EntityType<net.minecraft.world.entity.animal.Animal> type, net.minecraft.world.level.Level level) { return new net.minecraft.world.entity.animal.Animal(type, level) {}; }
    private static net.minecraft.world.entity.monster.Monster monster(EntityType<net.minecraft.world.entity.monster.Monster> type, net.minecraft.world.level.Level level) { return new net.minecraft.world.entity.monster.Monster(type, level) {}; }

    /** Mob types create a plain entity of their class, as each vanilla type creates its entity. */
    private static <T extends Entity> EntityType<T> type(String name, MobCategory category, EntityType.EntityFactory<T> factory) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.withDefaultNamespace(name);
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, id,
                EntityType.Builder.<T>of(factory, category).build(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, id)));
    }

    /** The other vanilla types build no entities here (no world simulation). */
    private static <T extends Entity> EntityType<T> type(String name, MobCategory category) {
        return type(name, category, null);
    }
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.Arrow> ARROW = type("arrow", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball> SNOWBALL = type("snowball", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion> SPLASH_POTION = type("splash_potion", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball> SMALL_FIREBALL = type("small_fireball", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball> FIREBALL = type("fireball", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull> WITHER_SKULL = type("wither_skull", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball> DRAGON_FIREBALL = type("dragon_fireball", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.projectile.ShulkerBullet> SHULKER_BULLET = type("shulker_bullet", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.projectile.EvokerFangs> EVOKER_FANGS = type("evoker_fangs", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.projectile.FireworkRocketEntity> FIREWORK_ROCKET = type("firework_rocket", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = type("item", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = type("tnt", MobCategory.MISC);
}
