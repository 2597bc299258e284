/*
 * Sorts a familiar into a movement category from the entity type of its spawn egg, looked up by
 * registry id. Non-egg stacks and types outside the "minecraft" namespace fall back to GROUND, and
 * the instance predicates group categories so one value can answer several questions.
 */
package fr.ixrerix.sanctuary.cosmetics;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

/** How a familiar moves, derived from the vanilla entity type of its spawn egg; anything else walks on the ground. */
public enum FamiliarMotion {
    GROUND, HOPPING, AMPHIBIOUS_HOPPING, AMPHIBIOUS, AQUATIC, FLYING, DRAGON, WITHER, GHAST;

    /**
     * DRAGON, WITHER and GHAST also count as flying, so flies() treats them like FLYING while
     * callers can still tell them apart.
     */
    public boolean flies() { return this == FLYING || this == DRAGON || this == WITHER || this == GHAST; }
    public boolean swims() { return this == AQUATIC || this == AMPHIBIOUS || this == AMPHIBIOUS_HOPPING; }
    /**
     * AMPHIBIOUS_HOPPING is the only value for which both swims() and hops() are true.
     */
    public boolean hops() { return this == HOPPING || this == AMPHIBIOUS_HOPPING; }

    /** Spiders and cave spiders climb. */
    public static boolean climbs(ItemStack eggStack) {
        // Non-egg stacks never climb; the type is read only after this guard.
        if (!(eggStack.getItem() instanceof SpawnEggItem)) return false;
        net.minecraft.world.entity.EntityType<?> t = SpawnEggItem.getType(eggStack);
        return t == EntityTypes.SPIDER || t == EntityTypes.CAVE_SPIDER;
    }

    public static FamiliarMotion of(ItemStack eggStack) {
        if (!(eggStack.getItem() instanceof SpawnEggItem)) return GROUND;
        return of(SpawnEggItem.getType(eggStack));
    }

    public static FamiliarMotion of(net.minecraft.world.entity.EntityType<?> type) {
        Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (!key.getNamespace().equals("minecraft")) return GROUND;
        // Explicit cases win over the set lookups, so "frog", though also listed in AMPHIBIANS,
        // yields AMPHIBIOUS_HOPPING.
        return switch (key.getPath()) {
            case "slime", "magma_cube", "sulfur_cube", "rabbit" -> HOPPING;
            case "frog" -> AMPHIBIOUS_HOPPING;
            case "ender_dragon" -> DRAGON;
            case "wither" -> WITHER;
            case "ghast" -> GHAST;
            // Sets are tried in order, FLYERS then SWIMMERS then AMPHIBIANS; for example "axolotl"
            // appears only in AMPHIBIANS and yields AMPHIBIOUS.
            default -> FLYERS.contains(key.getPath()) ? FLYING
                    : SWIMMERS.contains(key.getPath()) ? AQUATIC
                    : AMPHIBIANS.contains(key.getPath()) ? AMPHIBIOUS : GROUND;
        };
    }

    /** Vanilla fliers. */
    private static final java.util.Set<String> FLYERS = java.util.Set.of(
            "allay", "bat", "bee", "blaze", "breeze", "parrot", "phantom", "vex", "happy_ghast");
    /** Vanilla water mobs. */
    private static final java.util.Set<String> SWIMMERS = java.util.Set.of(
            "cod", "salmon", "tropical_fish", "pufferfish", "squid", "glow_squid", "guardian", "elder_guardian",
            "nautilus", "zombie_nautilus", "tadpole", "dolphin");
    /** Mobs at home both on land and in water. */
    private static final java.util.Set<String> AMPHIBIANS = java.util.Set.of("axolotl", "turtle", "frog", "drowned");
}
