// Stand-in for Minecraft's EntityTypes: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EntityTypes {
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = type("villager", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = type("zombie", MobCategory.MONSTER);

    public static final EntityType<net.minecraft.world.entity.Mob> ALLAY = type("allay", MobCategory.CREATURE);
    public static final EntityType<net.minecraft.world.entity.Mob> BAT = type("bat", MobCategory.AMBIENT);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> BEE = type("bee", MobCategory.CREATURE);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> BLAZE = type("blaze", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> BREEZE = type("breeze", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge> BREEZE_WIND_CHARGE = type("breeze_wind_charge", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> CAVE_SPIDER = type("cave_spider", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> SPIDER = type("spider", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.Entity> CHEST_MINECART = type("chest_minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.Entity> COMMAND_BLOCK_MINECART = type("command_block_minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.Entity> FURNACE_MINECART = type("furnace_minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.Entity> HOPPER_MINECART = type("hopper_minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.Entity> MINECART = type("minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.Entity> TNT_MINECART = type("tnt_minecart", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.animal.chicken.Chicken> CHICKEN = type("chicken", MobCategory.CREATURE);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> ELDER_GUARDIAN = type("elder_guardian", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EnderDragon> ENDER_DRAGON = type("ender_dragon", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.animal.frog.Frog> FROG = type("frog", MobCategory.CREATURE);
    public static final EntityType<net.minecraft.world.entity.projectile.LlamaSpit> LLAMA_SPIT = type("llama_spit", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> NAUTILUS = type("nautilus", MobCategory.WATER_CREATURE);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> ZOMBIE_NAUTILUS = type("zombie_nautilus", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.animal.parrot.Parrot> PARROT = type("parrot", MobCategory.CREATURE);
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = type("pig", MobCategory.CREATURE);
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = type("player", MobCategory.MISC);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> STRIDER = type("strider", MobCategory.CREATURE);
    public static final EntityType<net.minecraft.world.entity.Mob> TADPOLE = type("tadpole", MobCategory.WATER_CREATURE);
    public static final EntityType<net.minecraft.world.entity.animal.fish.TropicalFish> TROPICAL_FISH = type("tropical_fish", MobCategory.WATER_AMBIENT);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> WARDEN = type("warden", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> WITHER = type("wither", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.ZombifiedPiglin> ZOMBIFIED_PIGLIN = type("zombified_piglin", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.animal.feline.Cat> CAT = type("cat", MobCategory.CREATURE);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> CREAKING = type("creaking", MobCategory.MONSTER);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> FOX = type("fox", MobCategory.CREATURE);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> OCELOT = type("ocelot", MobCategory.CREATURE);
    public static final EntityType<net.minecraft.world.entity.animal.wolf.Wolf> WOLF = type("wolf", MobCategory.CREATURE);

    /** Vanilla types build no entities here (no world simulation). */
    private static <T extends Entity> EntityType<T> type(String name, MobCategory category) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.withDefaultNamespace(name);
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, id,
                EntityType.Builder.<T>of(null, category).build(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, id)));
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
