/*
 * Builds companion powers as CompanionActions.Prepared values: a refusal with a reason key such as
 * unloaded or no_target, an immediate action, or a delayed action with a condition lambda. The
 * actions spawn vanilla projectiles from the owner's eye, send particles and sound, or cause an
 * explosion. Look direction and targets are read when a power is prepared, so a delayed action
 * fires along the aim and at the target taken at that moment.
 */
package fr.ixrerix.sanctuary.companion;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Companion powers built on vanilla projectiles, sounds and explosions. */
public final class CompanionNativePowers {
    private CompanionNativePowers() {
    }

    public static CompanionActions.Prepared fire(final ServerPlayer owner, final CompanionType type) {
        var look = owner.getLookAngle();
        // charge is the delay passed to CompanionActions.delayed: 30 for wither and ender dragon,
        // 10 for others.
        int charge = type == CompanionType.WITHER || type == CompanionType.ENDER_DRAGON ? 30 : 10;
        // The power is refused as unloaded when CompanionWorld.loaded is false for the eye
        // position and the point two blocks along the look.
        if (!CompanionWorld.loaded(owner.level(), owner.getEyePosition(), owner.getEyePosition().add(look.scale(2.0)))) {
            return CompanionActions.Prepared.no("unloaded");
        }
        return CompanionActions.delayed(owner, charge, () -> {
            // Three shots get yaw offsets of -1, 0 and 1 times 0.055 radians, and one shot gets 0.
            // Each goes through launch, so fire only works for the four types launch handles.
            int shots = type == CompanionType.WITHER || type == CompanionType.BLAZE ? 3 : 1;
            for (int index = 0; index < shots; index++) {
                launch(owner, type, look.yRot((index - (shots - 1) / 2.0F) * 0.055F));
            }
        }, () -> true);
    }

    public static Projectile launch(final ServerPlayer owner, final CompanionType type, final Vec3 direction) {
        // Only blaze, ghast, wither and ender dragon have a projectile; any other type throws
        // IllegalArgumentException.
        Projectile projectile = switch (type) {
            case BLAZE -> new SmallFireball(owner.level(), owner, direction);
            case GHAST -> new LargeFireball(owner.level(), owner, direction, 1);
            case WITHER -> new WitherSkull(owner.level(), owner, direction);
            case ENDER_DRAGON -> new DragonFireball(owner.level(), owner, direction);
            default -> throw new IllegalArgumentException("No native fire projectile for " + type);
        };
        projectile.setPos(owner.getEyePosition().add(direction.scale(0.4)));
        // Small fireballs start at speed 0.5 along the direction and the other fireballs at 0.3,
        // spawned 0.4 ahead of the eye.
        projectile.setDeltaMovement(direction.scale(type == CompanionType.BLAZE ? 0.5 : 0.3));
        owner.level().addFreshEntity(projectile);
        return projectile;
    }

    public static CompanionActions.Prepared wind(final ServerPlayer owner) {
        var look = owner.getLookAngle();
        return CompanionActions.Prepared.yes(() -> {
            var charge = new BreezeWindCharge(EntityTypes.BREEZE_WIND_CHARGE, owner.level());
            charge.setOwner(owner);
            charge.setPos(owner.getEyePosition().add(look.scale(0.5)));
            // The wind charge starts 0.5 ahead of the eye at speed 0.7 along the captured look.
            charge.setDeltaMovement(look.scale(0.7));
            owner.level().addFreshEntity(charge);
            CompanionZones.wind(owner, look);
        });
    }

    public static CompanionActions.Prepared spit(final ServerPlayer owner) {
        var look = owner.getLookAngle();
        return CompanionActions.Prepared.yes(() -> {
            var spit = new LlamaSpit(EntityTypes.LLAMA_SPIT, owner.level());
            spit.setOwner(owner);
            spit.setPos(owner.getEyePosition().add(look.scale(0.4)));
            // Spit starts 0.4 ahead of the eye at speed 1.5.
            spit.setDeltaMovement(look.scale(1.5));
            owner.level().addFreshEntity(spit);
        });
    }

    /** Throws three snowballs in a narrow spread. */
    public static CompanionActions.Prepared snow(final ServerPlayer owner) {
        var look = owner.getLookAngle();
        return CompanionActions.Prepared.yes(() -> {
            for (int index = 0; index < 3; index++) {
                var snowball = new Snowball(owner.level(), owner, new ItemStack(Items.SNOWBALL));
                snowball.setPos(owner.getEyePosition().add(look.scale(0.4)));
                // Offsets of -0.055, 0 and 0.055 radians give a narrow fan, each at speed 1.6.
                snowball.setDeltaMovement(look.yRot((index - 1) * 0.055F).scale(1.6));
                owner.level().addFreshEntity(snowball);
            }
        });
    }

    public static CompanionActions.Prepared shulker(final ServerPlayer owner) {
        // The target must be an enemy found by CompanionWorld.aimed within 16; without one the
        // power is refused as no_target.
        var target = CompanionWorld.aimed(owner, 16, entity -> CompanionWorld.enemy(owner, entity));
        if (target == null) {
            return CompanionActions.Prepared.no("no_target");
        }
        return CompanionActions.Prepared.yes(() -> {
            var bullet = new ShulkerBullet(owner.level(), owner, target, Direction.Axis.Y);
            bullet.setPos(owner.getEyePosition());
            owner.level().addFreshEntity(bullet);
        });
    }

    /** Warden-style sonic boom at the first enemy on the look line, after a wind-up. */
    public static CompanionActions.Prepared sonic(final ServerPlayer owner) {
        var look = owner.getLookAngle();
        // Candidates from CompanionWorld.targets are kept only if their box, grown by 0.5, meets
        // the 15-block look ray. The first one left in that order becomes the target.
        var targets = CompanionWorld.targets(owner, 15, 32, entity -> CompanionWorld.enemy(owner, entity), false).stream()
                .filter(target -> target.getBoundingBox().inflate(.5).clip(owner.getEyePosition(),
                        owner.getEyePosition().add(look.scale(15))).isPresent()).toList();
        if (targets.isEmpty()) {
            return CompanionActions.Prepared.no("no_target");
        }
        var target = targets.getFirst();
        return CompanionActions.delayed(owner, 34, () -> {
            var ray = target.getEyePosition().subtract(owner.getEyePosition());
            var direction = ray.normalize();
            // Particles go one block apart from step 1 until just under the distance plus 7; a
            // target 10 blocks away gets steps 1 to 16.
            for (int step = 1; step < ray.length() + 7; step++) {
                var at = owner.getEyePosition().add(direction.scale(step));
                owner.level().sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y, at.z,
                        1, 0, 0, 0, 0);
            }
            owner.level().playSound(null, owner.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS, 3, 1);
            // Knockback applies only if the 10 damage lands, scaled by 1 minus knockback
            // resistance. With resistance 0.4, horizontal push is 1.5 times the direction.
            if (target.hurtServer(owner.level(), owner.damageSources().sonicBoom(owner), 10)) {
                double resistance = 1 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
                target.push(direction.x * 2.5 * resistance, direction.y * .5 * resistance,
                        direction.z * 2.5 * resistance);
                target.syncVelocity = true;
            }
        }, () -> target.isAlive() && target.level() == owner.level()
                && target.distanceToSqr(owner) <= 225);
    }

    /** Creeper-sized explosion at the owner after a fuse. */
    public static CompanionActions.Prepared creeper(final ServerPlayer owner) {
        // After a delay of 30, an explosion of power 3 with no fire and mob interaction goes off
        // at the owner's position, with the owner as its source entity.
        return CompanionActions.delayed(owner, 30, () -> owner.level().explode(owner, owner.getX(), owner.getY(),
                owner.getZ(), 3, false, Level.ExplosionInteraction.MOB), () -> true);
    }
}
