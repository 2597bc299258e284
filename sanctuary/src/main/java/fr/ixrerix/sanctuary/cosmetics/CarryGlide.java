package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.progression.ProgressEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.Vec3;

/**
 * A player carrying a flying familiar glides: while falling, the descent is capped,
 * and holding jump while a large enough dragon is carried pushes the player gently
 * upward -- a small glide, never a flight.
 *
 * All of it is tick logic on the player's motion.
 */
public final class CarryGlide {

    /** Descent ceiling while gliding, blocks/tick. */
    public static final double DESCENT = 0.12;

    /** Cap on the hold-to-lift push -- enough to ride a dragon up, never a flight. */
    public static final double ASCENT = 0.18;

    private CarryGlide() {}

    /** A live familiar (or entity) whose motion type flies, or a chicken. */
    public static boolean flyer(Entity rider) {
        // A familiar whose egg is not a spawn egg has no entity type to look up, so it never
        // counts as a flyer.
        if (rider instanceof FamiliarEntity pet && !(pet.egg().getItem() instanceof SpawnEggItem)) return false;
        EntityType<?> type = rider instanceof FamiliarEntity pet ? SpawnEggItem.getType(pet.egg()) : rider.getType();
        return rider.isAlive() && (FamiliarMotion.of(type).flies() || type == EntityTypes.CHICKEN);
    }

    /**
     * The gate for gliding: a player with progress effects, alive, not spectating,
     * not a passenger, not in creative flight or elytra flight, not in water or lava,
     * with at least one carried flyer.
     */
    public static boolean supported(Player player) {
        if (ProgressEffects.get(player) == null) return false;
        if (!player.isAlive() || player.isSpectator() || player.isPassenger()) return false;
        if (player.getAbilities().flying || player.isFallFlying()) return false;
        if (player.isInWater() || player.isInLava()) return false;
        // Only passengers that CarryService marks as carried count; any other mounted entity does
        // not enable gliding.
        return player.getPassengers().stream().anyMatch(p -> CarryService.carried(p) && flyer(p));
    }

    /** A dragon familiar whose size lies strictly between 1200 and 2500. */
    public static boolean lifts(ItemStack egg) {
        int sz = FamiliarSize.value(egg);
        // Both bounds are exclusive: sizes 1200 and 2500 do not lift.
        return FamiliarMotion.of(egg) == FamiliarMotion.DRAGON && sz > 1200 && sz < 2500;
    }

    /** Any carried familiar able to power an upward push. */
    public static boolean powered(Player player) {
        return supported(player) && player.getPassengers().stream().anyMatch(p ->
                CarryService.carried(p) && p instanceof FamiliarEntity pet && lifts(pet.egg()));
    }

    /** Holding jump while a dragon carries you. */
    public static boolean lifting(Player player) {
        // On the server the jump key comes from the last client input packet; elsewhere the
        // player's own jumping flag is used.
        boolean input = player instanceof ServerPlayer sp
                ? sp.getLastClientInput().jump()
                : player.isJumping();
        return input && powered(player);
    }

    /** Airborne and either falling or lifting. */
    public static boolean active(Player player) {
        return supported(player) && !player.onGround()
                && (player.getDeltaMovement().y <= 0 || lifting(player));
    }

    /** Clamp the drop (or push upward) and reset the fall distance. */
    public static void tick(Player player) {
        boolean up = lifting(player);
        // Lifting is checked first because active requires being airborne, while a lift may begin
        // with upward speed.
        if (!up && !active(player)) return;
        Vec3 v = player.getDeltaMovement();
        if (up) {
            // Ease upward -- building speed from rest, never swapping a fall for a rocket.
            player.setDeltaMovement(v.x, Math.min(ASCENT, Math.max(0, v.y) + 0.03), v.z);
        } else if (v.y < -DESCENT) {
            player.setDeltaMovement(v.x, -DESCENT, v.z);
        }
        // Resetting every gliding tick means landing after a long glide deals no fall damage.
        player.fallDistance = 0;
    }
}
