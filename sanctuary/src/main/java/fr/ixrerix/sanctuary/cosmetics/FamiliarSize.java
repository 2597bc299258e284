/*
 * Gives each egg a random size in thousandths, stored under KEY as a compound holding schema 1 and
 * per_mille. initialize writes it once onto a copy. value validates it and returns 0 for absent or
 * malformed data, which the other helpers treat as a default: multiplier 1, carry speed as for
 * 1000, category "unknown".
 */
package fr.ixrerix.sanctuary.cosmetics;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Per-egg familiar size, stored in the egg's custom data in thousandths. */
public final class FamiliarSize {
    public static final String KEY = "sanctuary:familiar_size";
    private FamiliarSize() {}

    /**
     * Returns the same instance when KEY already exists. Otherwise it returns a new copy, which
     * callers detect by identity.
     */
    public static ItemStack initialize(ItemStack egg, RandomSource random) {
        var tag = egg.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.contains(KEY)) return egg;
        egg = egg.copy();
        var size = new CompoundTag(); size.putInt("schema", 1); size.putInt("per_mille", roll(random));
        CustomData.update(DataComponents.CUSTOM_DATA, egg, tags -> tags.put(KEY, size));
        return egg;
    }

    /**
     * 5% roll 120..350 (nextInt(231) gives 0..230), 5% roll 2500..6000, and the other 90% roll
     * 650..1500.
     */
    public static int roll(RandomSource random) {
        int group = random.nextInt(100);
        return group < 5 ? 120 + random.nextInt(231)
                : group >= 95 ? 2500 + random.nextInt(3501)
                : 650 + random.nextInt(851);
    }

    /**
     * Returns 0 unless schema is 1 and per_mille lies in 120..6000.
     */
    public static int value(ItemStack egg) {
        var tag = egg.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.get(KEY) instanceof CompoundTag size
                && size.get("schema") instanceof IntTag schema && schema.intValue() == 1
                && size.get("per_mille") instanceof IntTag number
                && number.intValue() >= 120 && number.intValue() <= 6000 ? number.intValue() : 0;
    }

    public static float multiplier(ItemStack egg) { int value = value(egg); return value == 0 ? 1 : value / 1000f; }
    /**
     * 2500 is the lowest value of the top roll group, so only that group is colossal.
     */
    public static boolean colossal(ItemStack egg) { return value(egg) >= 2500; }

    /** Continuous movement multiplier that falls as the familiar grows, floored at 0.25. */
    public static double carrySpeed(ItemStack egg) {
        // Piecewise linear and continuous: 350 gives 1.0, 850 gives 0.90, 1000 gives 0.75, and
        // 2500 gives 0.25. Sizes above 2500 stay at the floor.
        int size = value(egg);
        if (size == 0) size = 1000;
        if (size <= 350) return 1.0;
        if (size < 850) return 1.0 - (size - 350) * .10 / 500.0;
        if (size <= 1000) return .90 - (size - 850) * .15 / 150.0;
        return Math.max(.25, .75 - (size - 1000) * .50 / 1500.0);
    }

    /** Fits the model into a fixed box, capped at 0.65, then applies the size multiplier. */
    public static float renderScale(Mob model, ItemStack egg) {
        // Example: for a box 1.9 high and 0.6 wide, 0.85/1.9 ≈ 0.447 and 0.85/0.6 ≈ 1.417, so the
        // scale is 0.447, under the 0.65 cap. The 0.1 floor keeps zero-sized boxes from dividing
        // by zero.
        float authored = Math.min(.65f,
                Math.min(.85f / Math.max(.1f, model.getBbHeight()), .85f / Math.max(.1f, model.getBbWidth())));
        return authored * multiplier(egg);
    }

    public static String category(ItemStack egg) {
        // Bands: up to 350 is tiny, below 850 small, up to 1200 ordinary, below 2500 large, and
        // anything above is colossal.
        int value = value(egg);
        return value == 0 ? "unknown" : value <= 350 ? "tiny"
                : value < 850 ? "small" : value <= 1200 ? "ordinary"
                : value < 2500 ? "large" : "colossal";
    }
}
