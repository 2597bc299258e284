// Stand-in for Minecraft's EntityTypes: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EntityTypes {
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = type("villager", MobCategory.MISC, net.minecraft.world.entity.npc.villager.Villager::new);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = type("zombie", MobCategory.MONSTER, net.minecraft.world.entity.monster.zombie.Zombie::new);

    public static final EntityType<net.minecraft.world.entity.Mob> ALLAY = type("allay", MobCategory.CREATURE, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.Mob> BAT = type("bat", MobCategory.AMBIENT, EntityTypes::mob);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> BEE = type("bee", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> GOAT = type("goat", MobCategory.CREATURE, EntityTypes::animal);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> BLAZE = type("blaze", MobCategory.MONSTER, EntityTypes::monster);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> BREEZE = type("breeze", MobCategory.MONSTER, EntityTypes::monster);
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

    /** Plain bodies for the mob types whose host class is abstract: no AI, no simulation. */
    private static Mob mob(EntityType<Mob> type, net.minecraft.world.level.Level level) { return new Mob(type, level) {}; }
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
