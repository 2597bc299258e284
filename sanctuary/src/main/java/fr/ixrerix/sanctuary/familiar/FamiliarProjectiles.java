/*
 * Fires a familiar technique as real projectiles and governs what those projectiles may do. launch
 * spawns one projectile per technique count and records the cast and spawn point of each in a
 * shared weak map. managed, tick, canHit and impact all consult that map, so a projectile counts
 * as a familiar shot only after launch has stored it. tick ends shots that outlive their limits,
 * canHit filters targets, and impact removes the entry and applies damage, potion, blast or wind
 * effects.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.companion.CompanionWorld;
import fr.ixrerix.sanctuary.companion.CompanionZones;
import fr.ixrerix.sanctuary.familiar.FamiliarProfile.Action;
import fr.ixrerix.sanctuary.familiar.FamiliarProfile.Technique;
import fr.ixrerix.sanctuary.familiar.FamiliarTechniques.Cast;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FamiliarProjectiles {
  /**
   * Keeps the cast that fired a projectile and the projectile's spawn position, which tick uses
   * for its range limit.
   */
  private record Shot(Cast cast, Vec3 origin) {}

  /**
   * Weak keys let a projectile that is no longer referenced elsewhere drop out of the map without
   * an explicit remove.
   */
  private static final Map<Projectile, Shot> SHOTS = new WeakHashMap<>();

  private FamiliarProjectiles() {}

  public static boolean managed(Projectile projectile) {
    return SHOTS.containsKey(projectile);
  }

  public static void launch(Cast cast) {
    // Each shot is turned about the Y axis by (index - (count - 1) / 2) * 0.025 radians, so the
    // volley fans out around the aim line; with a count of 3 the offsets are -0.025, 0 and 0.025.
    for (int index = 0; index < cast.technique.count(); index++) {
      // The target is read again for every shot, and if it is ever null the remaining shots of the
      // volley are skipped.
      LivingEntity aimed = cast.target();
      if (aimed == null) return;
      Vec3 direction = aimed.getBoundingBox().getCenter().subtract(cast.pet.getEyePosition()).normalize()
          .yRot((index - (cast.technique.count() - 1) * 0.5F) * 0.025F);
      Projectile projectile = switch (cast.technique.action()) {
        case ARROW -> {
          Arrow arrow = new Arrow(cast.owner.level(), cast.pet,
              cast.supply.isEmpty() ? new ItemStack(Items.ARROW) : cast.supply.copyWithCount(1),
              new ItemStack(Items.BOW));
          yield arrow;
        }
        case SNOWBALL -> new Snowball(cast.owner.level(), cast.pet, new ItemStack(Items.SNOWBALL));
        case FIREBALL -> cast.technique.effect().equals("explosive")
            ? new LargeFireball(cast.owner.level(), cast.pet, direction, 1)
            : new SmallFireball(cast.owner.level(), cast.pet, direction);
        // Wind charges and llama spit are built from type and level only; their owner, position
        // and motion come from the shared steps below.
        case WIND -> new BreezeWindCharge(EntityTypes.BREEZE_WIND_CHARGE, cast.owner.level());
        case SKULL -> new WitherSkull(cast.owner.level(), cast.pet, direction);
        case POTION -> new ThrownSplashPotion(cast.owner.level(), cast.pet, cast.supply.copyWithCount(1));
        case SPIT -> cast.technique.effect().equals("levitation")
            ? new ShulkerBullet(cast.owner.level(), cast.pet, aimed, Direction.Axis.Y)
            : new LlamaSpit(EntityTypes.LLAMA_SPIT, cast.owner.level());
        // Actions that are not projectiles throw instead of spawning anything.
        default -> throw new IllegalArgumentException("Technique is not a projectile");
      };
      projectile.setOwner(cast.pet);
      // The projectile spawns 0.3 blocks ahead of the pet's eyes, along the unit aim direction.
      projectile.setPos(cast.pet.getEyePosition().add(direction.scale(0.3)));

      // Speed scales the unit direction, so it is blocks per tick; WIND falls to the default of
      // 0.65.
      double speed = switch (cast.technique.action()) {
        case ARROW -> 1.4;
        case SNOWBALL, POTION, SPIT -> 0.9;
        case FIREBALL, SKULL -> 0.4;
        default -> 0.65;
      };
      
      projectile.setDeltaMovement(direction.scale(speed));
      if (projectile instanceof AbstractArrow arrow) arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
      // The entry is stored before the projectile is added to the world, and the position recorded
      // here becomes the origin for the range check.
      SHOTS.put(projectile, new Shot(cast, projectile.position()));
      cast.owner.level().addFreshEntity(projectile);
    }
  }

  public static void tick(MinecraftServer server) {
    // Iterates over a copy because entries are removed during the loop.
    for (Map.Entry<Projectile, Shot> entry : List.copyOf(SHOTS.entrySet())) {
      Projectile projectile = entry.getKey();
      // Skips entries that belong to another server instance.
      if (projectile.level().getServer() != server) continue;
      Cast cast = entry.getValue().cast;
      if (projectile.isRemoved()) { SHOTS.remove(projectile); continue; }
      // A shot ends when the pet is removed, the battle stops, the duel rules forbid the cast, it
      // is older than 160 ticks, it is more than 32 blocks from its origin (1024 is 32 squared),
      // or its next step would cross unloaded space.
      if (cast.pet.isRemoved() || !FamiliarBattle.active(cast.owner) || !FamiliarDuels.castAllowed(cast)
          || projectile.tickCount > 160
          || projectile.position().distanceToSqr(entry.getValue().origin) > 1024.0
          || !CompanionWorld.loaded(projectile.level(), projectile.position(),
              projectile.position().add(projectile.getDeltaMovement()))) {
        projectile.discard();
        SHOTS.remove(projectile);
      }
    }
  }

  public static boolean canHit(Projectile projectile, Entity target) {
    Shot shot = SHOTS.get(projectile);
    // Projectiles not in the map are left to normal hit rules.
    if (shot == null) return true;
    if (!FamiliarDuels.castAllowed(shot.cast)) return false;
    // When the projectile's owner has become a server player, hostility is judged from that
    // player's side rather than from the cast owner's.
    if (projectile.getOwner() instanceof net.minecraft.server.level.ServerPlayer reflected)
      return target instanceof LivingEntity living && FamiliarBattle.enemy(reflected, living);
    return target instanceof LivingEntity living && FamiliarBattle.enemy(shot.cast.owner, living);
  }

  public static boolean impact(Projectile projectile, HitResult result) {
    // Removing first means a second impact for the same projectile returns false; true tells the
    // caller the hit was handled here.
    Shot shot = SHOTS.remove(projectile);
    if (shot == null) return false;
    Cast cast = shot.cast;
    Technique technique = cast.technique;
    // A cast the duel rules forbid is discarded without effect but still reported as handled.
    if (!FamiliarDuels.castAllowed(cast)) {
      projectile.discard();
      return true;
    }
    if (result instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity adversary) {
      // A player owner other than the cast owner deals a player attack capped at 6 damage, but
      // only to an enemy at a position where that player may attack.
      if (projectile.getOwner() instanceof net.minecraft.server.level.ServerPlayer reflected && reflected != cast.owner) {
        if (FamiliarBattle.enemy(reflected, adversary)
            && CompanionWorld.permitted(reflected, adversary.blockPosition(), "attack"))
          adversary.hurtServer(reflected.level(),
              reflected.damageSources().playerAttack(reflected), Math.min(6.0F, technique.power()));
      } else if (technique.action() == Action.POTION) {
        FamiliarFields.potion(cast, adversary);
      } else {
        FamiliarTechniques.hit(cast, adversary, technique.power());
      }
    }
    // The splash deals 60% of the technique's power to enemies in the radius that are not yet in
    // cast.hit, so a power of 10 gives 6.
    if (technique.effect().equals("explosive")) {
      for (LivingEntity target : FamiliarTechniques.enemies(cast, result.getLocation(), technique.radius()))
        if (!cast.hit.contains(target.getUUID())) FamiliarTechniques.hit(cast, target, technique.power() * 0.6F);
      cast.owner.level().sendParticles(ParticleTypes.EXPLOSION, result.getLocation().x, result.getLocation().y,
          result.getLocation().z, 1, 0.0, 0.0, 0.0, 0.0);
    }
    // Enemies in the radius are pushed along the cast direction scaled by 0.6, with a 0.1 upward
    // lift.
    if (technique.action() == Action.WIND) {
      for (LivingEntity target : FamiliarTechniques.enemies(cast, result.getLocation(), technique.radius()))
        FamiliarTechniques.push(cast, target, cast.direction.scale(0.6).add(0, 0.1, 0));
      CompanionZones.wind(cast.owner, cast.direction);
      FamiliarFields.wind(cast, cast.direction);
    }
    // Every tracked impact ends the projectile, even one that hit a block.
    projectile.discard();
    return true;
  }
}
