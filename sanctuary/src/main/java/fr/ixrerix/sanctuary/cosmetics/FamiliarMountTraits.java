/*
 * Decides from a familiar's spawn egg which mount traits apply: nautilus and zombie nautilus eggs
 * keep a rider breathing, and strider eggs let the mount stand on lava. floatOnLava adjusts a
 * single mount's movement. tick acts only while the given rider sits on a living familiar whose
 * egg size is colossal.
 */
package fr.ixrerix.sanctuary.cosmetics;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Rules shared by useful living familiars: air for Breath of the Nautilus and even walking on lava. */
public final class FamiliarMountTraits {
    private FamiliarMountTraits() {}

    /**
     * Stacks that are not spawn eggs return false before SpawnEggItem.getType is consulted.
     */
    public static boolean preservesBreath(ItemStack egg) {
        if (!(egg.getItem() instanceof SpawnEggItem)) return false;
        EntityType<?> type = SpawnEggItem.getType(egg);
        return type == EntityTypes.NAUTILUS || type == EntityTypes.ZOMBIE_NAUTILUS;
    }

    public static boolean walksOnLava(ItemStack egg) {
        return egg.getItem() instanceof SpawnEggItem && SpawnEggItem.getType(egg) == EntityTypes.STRIDER;
    }

    /**
     * Acts only for strider eggs while the mount is in lava. If the mount is above the lava
     * surface and the block overhead holds no lava, it counts as grounded. Otherwise its velocity
     * is halved and raised by 0.05 on each call, so a sinking mount drifts up.
     */
    public static void floatOnLava(FamiliarEntity mount) {
        if (!walksOnLava(mount.egg()) || !mount.isInLava()) return;
        var context = CollisionContext.of(mount);
        if (context.isAbove(mount.getLiquidCollisionShape(), mount.blockPosition(), true)
                && !mount.level().getFluidState(mount.blockPosition().above()).is(FluidTags.LAVA)
        ) mount.setOnGround(true);
        else mount.setDeltaMovement(mount.getDeltaMovement().scale(0.5).add(0, 0.05, 0));
    }

    public static void tick(FamiliarEntity mount, ServerPlayer rider) {
        if (rider.getVehicle() != mount || !mount.isAlive() || !FamiliarSize.colossal(mount.egg())) return;
        // The effect is re-added when missing or every 40 game ticks. It lasts 60 ticks, so it
        // keeps a 20 tick overlap when tick runs each game tick.
        if (preservesBreath(mount.egg()) && (
                !rider.hasEffect(MobEffects.BREATH_OF_THE_NAUTILUS) || mount.level().getGameTime() % 40 == 0
        )) rider.addEffect(new MobEffectInstance(MobEffects.BREATH_OF_THE_NAUTILUS, 60, 0, true, true, true));
    }
}
