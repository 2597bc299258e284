/*
 * Defines the fixed set of companion kinds, each holding a rarity tier and an integer cooldown
 * given to its constructor, and turns a kind into a lowercase id and into translatable texts. The
 * id is the constant name lowercased, so WITHER gives "wither". label uses the game's entity
 * translation keys, while passive and active build the mod's own keys from the same id. find
 * reverses id() for ids stored or typed elsewhere and accepts one optional namespace prefix.
 */
package fr.ixrerix.sanctuary.companion;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Companion kinds with their rarity, ability cooldown and translated texts. */
public enum CompanionType {
    BAT(Rarity.COMMON, 15),
    CAT(Rarity.COMMON, 20),
    CHICKEN(Rarity.COMMON, 15),
    COD(Rarity.COMMON, 20),
    COW(Rarity.COMMON, 30),
    DONKEY(Rarity.COMMON, 10),
    FOX(Rarity.COMMON, 10),
    FROG(Rarity.COMMON, 10),
    HORSE(Rarity.COMMON, 25),
    LLAMA(Rarity.COMMON, 12),
    MULE(Rarity.COMMON, 10),
    PIG(Rarity.COMMON, 15),
    RABBIT(Rarity.COMMON, 8),
    SALMON(Rarity.COMMON, 12),
    SHEEP(Rarity.COMMON, 30),
    SKELETON(Rarity.COMMON, 15),
    SLIME(Rarity.COMMON, 15),
    SPIDER(Rarity.COMMON, 15),
    SQUID(Rarity.COMMON, 25),
    TADPOLE(Rarity.COMMON, 12),
    TROPICAL_FISH(Rarity.COMMON, 10),
    ZOMBIE(Rarity.COMMON, 30),
    ARMADILLO(Rarity.UNCOMMON, 25),
    BEE(Rarity.UNCOMMON, 20),
    CAMEL(Rarity.UNCOMMON, 15),
    CAVE_SPIDER(Rarity.UNCOMMON, 25),
    COPPER_GOLEM(Rarity.UNCOMMON, 15),
    DOLPHIN(Rarity.UNCOMMON, 25),
    DROWNED(Rarity.UNCOMMON, 20),
    GLOW_SQUID(Rarity.UNCOMMON, 15),
    GOAT(Rarity.UNCOMMON, 15),
    HUSK(Rarity.UNCOMMON, 25),
    OCELOT(Rarity.UNCOMMON, 10),
    PANDA(Rarity.UNCOMMON, 20),
    PARROT(Rarity.UNCOMMON, 20),
    PUFFERFISH(Rarity.UNCOMMON, 25),
    POLAR_BEAR(Rarity.UNCOMMON, 30),
    SNOW_GOLEM(Rarity.UNCOMMON, 20),
    STRIDER(Rarity.UNCOMMON, 35),
    TURTLE(Rarity.UNCOMMON, 30),
    VILLAGER(Rarity.UNCOMMON, 15),
    WOLF(Rarity.UNCOMMON, 25),
    BOGGED(Rarity.UNCOMMON, 25),
    PARCHED(Rarity.UNCOMMON, 25),
    ALLAY(Rarity.RARE, 12),
    AXOLOTL(Rarity.RARE, 30),
    BLAZE(Rarity.RARE, 25),
    BREEZE(Rarity.RARE, 15),
    CAMEL_HUSK(Rarity.RARE, 25),
    CREEPER(Rarity.RARE, 25),
    ENDERMITE(Rarity.RARE, 15),
    GUARDIAN(Rarity.RARE, 30),
    HOGLIN(Rarity.RARE, 25),
    MAGMA_CUBE(Rarity.RARE, 25),
    MOOSHROOM(Rarity.RARE, 30),
    NAUTILUS(Rarity.RARE, 45),
    PHANTOM(Rarity.RARE, 30),
    PIGLIN(Rarity.RARE, 30),
    PILLAGER(Rarity.RARE, 25),
    SILVERFISH(Rarity.RARE, 20),
    SULFUR_CUBE(Rarity.RARE, 30),
    TRADER_LLAMA(Rarity.RARE, 20),
    WANDERING_TRADER(Rarity.RARE, 20),
    ZOMBIE_HORSE(Rarity.RARE, 25),
    ZOMBIE_VILLAGER(Rarity.RARE, 35),
    ZOMBIFIED_PIGLIN(Rarity.RARE, 30),
    STRAY(Rarity.RARE, 25),
    VINDICATOR(Rarity.RARE, 25),
    ZOGLIN(Rarity.RARE, 30),
    CREAKING(Rarity.EXTRAORDINARY, 45),
    ELDER_GUARDIAN(Rarity.EXTRAORDINARY, 60),
    ENDERMAN(Rarity.EXTRAORDINARY, 45),
    EVOKER(Rarity.EXTRAORDINARY, 45),
    GHAST(Rarity.EXTRAORDINARY, 45),
    HAPPY_GHAST(Rarity.EXTRAORDINARY, 60),
    IRON_GOLEM(Rarity.EXTRAORDINARY, 30),
    PIGLIN_BRUTE(Rarity.EXTRAORDINARY, 25),
    RAVAGER(Rarity.EXTRAORDINARY, 45),
    SHULKER(Rarity.EXTRAORDINARY, 45),
    SKELETON_HORSE(Rarity.EXTRAORDINARY, 40),
    SNIFFER(Rarity.EXTRAORDINARY, 30),
    VEX(Rarity.EXTRAORDINARY, 15),
    WITCH(Rarity.EXTRAORDINARY, 30),
    WITHER_SKELETON(Rarity.EXTRAORDINARY, 30),
    ZOMBIE_NAUTILUS(Rarity.EXTRAORDINARY, 45),
    ENDER_DRAGON(Rarity.LEGENDARY, 90),
    WARDEN(Rarity.LEGENDARY, 90),
    WITHER(Rarity.LEGENDARY, 100);

    /**
     * Tiers are declared from COMMON to LEGENDARY, so ordinal() rises with rarity, and the
     * constants above are grouped in that same order.
     */
    public enum Rarity {
        COMMON, UNCOMMON, RARE, EXTRAORDINARY, LEGENDARY;

        public Component label() {
            // The key ends in the lowercased tier name, e.g. EXTRAORDINARY gives
            // sanctuary.companion.rarity.extraordinary.
            return Component.translatable("sanctuary.companion.rarity." + name().toLowerCase(Locale.ROOT));
        }
    }

    public final Rarity rarity;
    /**
     * The second constructor argument, ranging here from 8 (RABBIT) to 100 (WITHER); this enum
     * does not fix its unit.
     */
    public final int cooldown;

    CompanionType(Rarity rarity, int cooldown) {
        this.rarity = rarity;
        this.cooldown = cooldown;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component label() {
        // Reuses the game's entity name keys, so the text only resolves when the id matches an
        // entity key, e.g. POLAR_BEAR gives entity.minecraft.polar_bear.
        return Component.translatable("entity.minecraft." + id());
    }

    public Component passive() {
        // Key for the passive ability text, e.g. sanctuary.companion.cow.passive; active() differs
        // only in its final suffix.
        return Component.translatable("sanctuary.companion." + id() + ".passive");
    }

    public Component active() {
        return Component.translatable("sanctuary.companion." + id() + ".active");
    }

    /** Parses an id, optionally prefixed with "minecraft:", returning null for unknown or invalid input. */
    public static CompanionType find(String id) {
        // Null and anything longer than 64 characters are rejected before any string work; the
        // longest constant name is far shorter.
        if (id == null || id.length() > 64) return null;
        // Strips the 10-character prefix once and case-sensitively, so "MINECRAFT:cow" or another
        // namespace keeps its colon and then fails valueOf.
        if (id.startsWith("minecraft:")) id = id.substring(10);
        try {
            // Uppercasing with the root locale mirrors id(), e.g. "minecraft:polar_bear" becomes
            // "POLAR_BEAR"; any name that is not a constant makes valueOf throw, which becomes
            // null below.
            return valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
