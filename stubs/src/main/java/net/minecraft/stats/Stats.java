// Stand-in for Minecraft's Stats: only what Sanctuary calls.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Stat types and custom stat ids, none of them entered in a registry.
 */
public final class Stats {
    public static final StatType<Block> BLOCK_MINED = new StatType<>("mined");
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>("crafted");
    public static final StatType<Item> ITEM_USED = new StatType<>("used");
    public static final StatType<Item> ITEM_BROKEN = new StatType<>("broken");
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("picked_up");
    public static final StatType<Item> ITEM_DROPPED = new StatType<>("dropped");
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>("killed");
    public static final StatType<EntityType<?>> ENTITY_KILLED_BY = new StatType<>("killed_by");
    public static final StatType<Identifier> CUSTOM = new StatType<>("custom");
    /**
     * Plain ids in this stub; the game also registers each custom stat with its formatter.
     */
    public static final Identifier WALK_ONE_CM = Identifier.withDefaultNamespace("walk_one_cm");
    public static final Identifier CROUCH_ONE_CM = Identifier.withDefaultNamespace("crouch_one_cm");
    public static final Identifier SPRINT_ONE_CM = Identifier.withDefaultNamespace("sprint_one_cm");
    public static final Identifier DEATHS = Identifier.withDefaultNamespace("deaths");
    public static final Identifier TRADED_WITH_VILLAGER = Identifier.withDefaultNamespace("traded_with_villager");

    private Stats() {}
}
