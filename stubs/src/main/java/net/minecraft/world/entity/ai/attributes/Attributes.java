// Stand-in for Minecraft's Attributes: only what Sanctuary calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7);
    public static final Holder<Attribute> FLYING_SPEED = register("flying_speed", 0.4);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0);
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0.0);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("safe_fall_distance", 3.0);
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register("fall_damage_multiplier", 1.0);
    public static final Holder<Attribute> SNEAKING_SPEED = register("sneaking_speed", 0.3);
    public static final Holder<Attribute> BURNING_TIME = register("burning_time", 1.0);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = register("water_movement_efficiency", 0.0);
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = register("submerged_mining_speed", 0.2);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("block_break_speed", 1.0);

    /**
     * Builds a direct holder with no minimum or maximum and no registry entry, whereas Minecraft
     * registers range-limited attributes in the attribute registry.
     */
    private static Holder<Attribute> register(String name, double defaultValue) {
        return Holder.direct(new Attribute("attribute.name." + name, defaultValue) {});
    }
}
