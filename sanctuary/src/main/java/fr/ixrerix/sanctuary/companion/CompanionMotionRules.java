/*
 * Adjusts player movement for the species that CompanionLocalState.passive reports. It covers air
 * or water steering, swim speed, the push of water currents, ice slipperiness, a short stand on
 * snow and a crouch hover for happy ghast companions. The last two keep per-player state in
 * Contact records in a synchronized weak map, so an entry lives only as long as its Player object
 * is referenced elsewhere. The grounded and hold counters move only when tick is called.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.ProgressEffects;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Species-shaped motion corrections for players with a passive companion. */
public final class CompanionMotionRules {
    private CompanionMotionRules() {
    }

    /** Nudges airborne (or, for dolphins, underwater) horizontal velocity toward the input direction without changing its speed. */
    public static void steer(final LivingEntity living, final Vec3 input) {
        if (!(living instanceof Player player) || player.onGround() || player.isPassenger()
                || player.isFallFlying() || player.getAbilities().flying) {
            return;
        }
        var type = CompanionLocalState.passive(player);
        boolean water = player.isInWater();
        // In water only a dolphin steers; out of water rabbit, breeze, phantom, ghast and ender
        // dragon do.
        if (water ? type != CompanionType.DOLPHIN : type != CompanionType.RABBIT && type != CompanionType.BREEZE
                && type != CompanionType.PHANTOM && type != CompanionType.GHAST && type != CompanionType.ENDER_DRAGON) {
            return;
        }
        var velocity = player.getDeltaMovement();
        double speed = velocity.horizontalDistance();
        // Near-zero speed or input is skipped, since normalizing such vectors would give no usable
        // direction.
        if (speed < 1.0E-3 || input.horizontalDistance() < 1.0E-3) {
            return;
        }
        // The input is rotated by the player's yaw, converted from degrees to radians, into a
        // world direction. 0.005 of it is added to the horizontal velocity, and the result is
        // rescaled to the old speed. For example, velocity (0.2, 0, 0) with wanted (0, 0, 1)
        // becomes about (0.19997, 0, 0.0050), and vertical speed is kept.
        double yaw = player.getYRot() * Math.PI / 180.0;
        var wanted = new Vec3(input.x * Math.cos(yaw) - input.z * Math.sin(yaw), 0.0,
                input.z * Math.cos(yaw) + input.x * Math.sin(yaw)).normalize();
        var adjusted = new Vec3(velocity.x, 0.0, velocity.z).add(wanted.scale(0.005)).normalize().scale(speed);
        player.setDeltaMovement(adjusted.x, velocity.y, adjusted.z);
    }

    /** Scales swim speed by the companion swim modifier, after removing the part of it already applied through the speed attribute. */
    public static float swimming(final Player player, final float base) {
        // Base is returned unchanged unless the player is swimming, is allowed to swim, and has
        // food above 6.
        if (!player.isSwimming() || !ProgressEffects.canSwim(player) || player.getFoodData().getFoodLevel() <= 6) {
            return base;
        }
        double multiplier = 0.0;
        var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        var swimming = speed == null ? null : speed.getModifier(SanctuaryMod.id("companion/swim"));
        if (swimming != null) {
            multiplier = Math.max(multiplier, swimming.amount());
        }
        double vanillaBoost = player.getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY) * (player.onGround() ? 1.0 : 0.5);
        // Takes the modifier amount m as already partly in base through the speed attribute,
        // estimates that part as boost * speed * m / (1 + m), removes it, and scales the rest by 1
        // + m. With m = 0.5, boost 1 on ground, speed 0.15 and base 0.2, the part is 0.05 and the
        // result is 0.15 * 1.5 = 0.225. A negative m keeps the multiplier at zero.
        double vanillaContribution = swimming == null ? 0.0
                : vanillaBoost * player.getSpeed() * swimming.amount() / (1.0 + swimming.amount());
        return (float) ((base - vanillaContribution) * (1.0 + multiplier));
    }

    /** Scales the water current push; anchored players feel none and salmon companions reduce it. */
    public static double current(final Entity entity, final double base) {
        if (entity instanceof Player player) {
            // The anchor effect is checked only for server players; on the client only the salmon
            // reduction applies.
            if (player instanceof ServerPlayer serverPlayer
                    && CompanionEffects.has(serverPlayer, CompanionEffects.Kind.ANCHOR)) {
                return 0.0;
            }
            return CompanionLocalState.passive(player) == CompanionType.SALMON ? base * 0.75 : base;
        }
        return base;
    }

    /** Reduces the slipperiness of ice-like blocks for some companions. */
    public static float ice(final Player player, final float base) {
        var type = CompanionLocalState.passive(player);
        // Only blocks with friction above 0.8 change, moving 20% toward 0.6; 0.98 becomes 0.904.
        // Goat and snow golem always qualify, stray only while drawing a bow.
        return base > 0.8F && (type == CompanionType.GOAT || type == CompanionType.SNOW_GOLEM
                || type == CompanionType.STRAY && player.isUsingItem() && player.getUseItem().is(Items.BOW))
                ? base - (base - 0.6F) * 0.2F : base;
    }

    private static final Map<Player, Contact> CONTACTS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Lets a snow golem companion stand on snow for a short while after contact begins. */
    public static boolean snow(final Player player, final BlockPos trail) {
        if (CompanionLocalState.passive(player) != CompanionType.SNOW_GOLEM) {
            return false;
        }
        var contact = CONTACTS.computeIfAbsent(player, ignored -> new Contact());
        long now = player.level().getGameTime();
        // A new contact window starts on first use or after a gap of more than 4 ticks. The stand
        // holds for the first 20 ticks of a window, and only while the player is at least 0.85
        // above the trail block's Y. Contact beginning at tick 100 and refreshed every tick stands
        // through tick 119.
        if (contact.snow < 0 || now - contact.lastSnow > 4) {
            contact.snow = now;
        }
        contact.lastSnow = now;
        return now - contact.snow < 20 && player.getY() >= trail.getY() + 0.85;
    }

    public static void tick(final Player player) {
        var contact = CONTACTS.computeIfAbsent(player, ignored -> new Contact());
        // Any other species clears the grounded count, readiness and hold, so switching away
        // cancels a hover in progress.
        if (CompanionLocalState.passive(player) != CompanionType.HAPPY_GHAST) {
            contact.grounded = 0;
            contact.ready = false;
            contact.hold = 0;
            return;
        }

        // Once 40 consecutive grounded calls have passed, ready is set and the anchor moves to the
        // current position on every further grounded call. The suspended check applies only to
        // server players.
        if (player.onGround() && !(player instanceof ServerPlayer && CompanionEffects.suspended(player)) && !CompanionPlatform.active(player)) {
            if (++contact.grounded >= 40) {
                contact.ready = true;
                contact.anchor = player.position();
            }
            contact.hold = 0;
            return;
        }

        contact.grounded = 0;
        // Crouching once airborne near the last grounded spot briefly holds the player in place.
        if (contact.ready && contact.anchor != null && player.isCrouching() && !player.isPassenger()
                && player.getDeltaMovement().y <= 0 && player.getY() >= contact.anchor.y - 0.25) {
            contact.ready = false;
            contact.hold = 10;
        }
        if (contact.hold > 0) {
            // A squared distance of 1.5 allows about 1.22 blocks of drift; releasing crouch or
            // drifting further ends the hold early.
            if (!player.isCrouching() || player.position().distanceToSqr(contact.anchor) > 1.5) {
                contact.hold = 0;
                return;
            }
            contact.hold--;
            player.setDeltaMovement(0, 0, 0);
            player.syncVelocity = true;
        }
    }

    /**
     * snow at -1 means no snow contact has started yet, and anchor stays null until the first
     * 40-call grounded streak.
     */
    private static final class Contact {
        int grounded;
        int hold;
        boolean ready;
        long snow = -1;
        long lastSnow;
        Vec3 anchor;
    }
}
