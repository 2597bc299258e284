/*
 * Applies companion damage on behalf of the owning player, limiting how much one Cast may deal to
 * each target. A Cast records the damage already dealt per target UUID, so hits that share a Cast
 * draw from one per-target allowance, and for the Wither it also tracks the health returned to the
 * owner. During the host's hurt call the active Cast sits in a thread-local, which current()
 * exposes to code running inside that hit. area picks nearby enemies and sends each through hit
 * until enough hits land, while push only adds motion.
 */
package fr.ixrerix.sanctuary.companion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** PvP-capped damage attributed to one companion strike or area effect. */
public final class CompanionCombat {
  /**
   * Per-cast accumulator: spent holds damage already dealt per target UUID, stolen holds total
   * healing gained, and healing caches whether recovery was allowed, with null meaning it has not
   * been asked yet.
   */
  public static final class Cast {
    public final ServerPlayer owner;
    public final CompanionType type;
    public final boolean boundToEgg;
    public final Map<UUID, Float> spent = new HashMap<>();
    public float stolen;
    private Boolean healing;

    /**
     * Binds the cast to the egg by default, so hit rejects every strike once the owner's equipped
     * type is no longer this type.
     */
    public Cast(ServerPlayer player, CompanionType type) { this(player, type, true); }

    public Cast(ServerPlayer player, CompanionType type, boolean boundToEgg) {
      this.owner = player;
      this.type = type;
      this.boundToEgg = boundToEgg;
    }
  }

  /**
   * Set only for the duration of hurtServer, so current() returns null outside a companion hit.
   */
  private static final ThreadLocal<Cast> DAMAGE = new ThreadLocal<>();

  private CompanionCombat() {}

  public static Cast current() { return DAMAGE.get(); }

  /** Apply one player-attributed hit, returning whether the host accepted it. */
  public static boolean hit(Cast cast, LivingEntity target, float raw) {
    ServerPlayer player = cast.owner;
    // Each rejection returns false before spent is touched, so a refused hit uses none of the
    // target's allowance.
    if (!CompanionService.available(player) || cast.boundToEgg && CompanionService.equipped(player) != cast.type
        || target.level() != player.level() || !CompanionWorld.enemy(player, target) || !CompanionWorld.visible(player, target)
        || raw <= 0) {
      return false;
    }

    // Player targets share the configured PvP cap, and other targets use a fixed per-type maximum
    // that falls back to 4.
    float maximum = target instanceof Player
        ? CompanionService.config(player).pvpDamageCap()
        : switch (cast.type) {
          case WITHER -> 12.0f; case ENDER_DRAGON -> 8.0f; case WARDEN -> 10.0f;
          case SNOW_GOLEM -> 9.0f; case GHAST, EVOKER, RAVAGER -> 5.0f;
          case MAGMA_CUBE, SULFUR_CUBE -> 3.0f; case GOAT -> 2.0f; case LLAMA -> 1.0f;
          default -> 4.0f;
        };
    // Example: with a maximum of 4, 3 already spent on this target and raw 5, remaining is 1 and
    // amount is 1, and once 4 is spent every later hit returns false.
    float remaining = Math.max(0.0f, maximum - cast.spent.getOrDefault(target.getUUID(), 0.0f));
    float amount = Math.min(raw, remaining);
    if (amount <= 0) return false;

    float before = target.getHealth();
    // Keeps the outer cast and restores it in finally, so a nested hit or an exception cannot
    // leave the wrong Cast, or a stale one, on the thread.
    Cast previous = DAMAGE.get();
    DAMAGE.set(cast);
    boolean accepted;
    try { accepted = target.hurtServer(player.level(), player.damageSources().playerAttack(player), amount); }
    finally { if (previous == null) DAMAGE.remove(); else DAMAGE.set(previous); }
    if (!accepted) return false;
    // Only damage the host accepted counts against the target's allowance.
    cast.spent.merge(target.getUUID(), amount, Float::sum);

    if (cast.type == CompanionType.WITHER && !(target instanceof TamableAnimal)) {
      // Lifesteal is 10% of the health the target actually lost, capped per cast at the smaller of
      // 2 and 20% of the owner's maximum health: an owner with 20 max health has a cap of 2, and a
      // target losing 8 yields 0.8.
      float cap = Math.min(2.0f, player.getMaxHealth() * 0.2f);
      float heal = Math.min(cap - cast.stolen, Math.max(0.0f, before - target.getHealth()) * 0.1f);
      // Recovery permission is asked at most once per cast, and later hits reuse the cached
      // answer.
      if (heal > 0 && cast.healing == null) cast.healing = CompanionEffects.recovery(player, player, false);
      // stolen grows by whatever CompanionBudget.heal returns, not by the requested heal.
      if (heal > 0 && Boolean.TRUE.equals(cast.healing)) cast.stolen += CompanionBudget.heal(player, heal);
    }
    return true;
  }

  /** Add a knockback impulse to a visible target that is neither a player nor a boss. */
  public static void push(ServerPlayer owner, LivingEntity target, Vec3 vector) {
    // Players, bosses and targets the owner cannot see are left untouched.
    if (target instanceof Player || CompanionWorld.boss(target) || !CompanionWorld.visible(owner, target)) return;
    target.setDeltaMovement(target.getDeltaMovement().add(vector));
    target.syncVelocity = true;
  }

  /** Hit nearby companion-visible enemies with attribution and the same PvP caps. */
  public static List<LivingEntity> area(Cast cast, Vec3 center, double radius, int count, float damage) {
    ServerPlayer player = cast.owner;
    var hits = new ArrayList<LivingEntity>();
    // A count below 1 returns an empty list without querying the world.
    if (count < 1) return hits;
    // The query is centred on the owner, so its range is the owner's distance to center plus
    // radius, limited to 32; an owner 10 away with radius 5 searches 15.
    for (var target : CompanionWorld.targets(player, Math.min(32.0, player.position().distanceTo(center) + radius),
        64, value -> CompanionWorld.enemy(player, value), true)) {
      // Squared distances are compared, which keeps only targets inside the sphere around center.
      if (target.position().distanceToSqr(center) > radius * radius) continue;
      if (hit(cast, target, damage)) hits.add(target);
      // Only accepted hits count toward count, so refused targets do not use up slots.
      if (hits.size() >= count) break;
    }
    return hits;
  }
}
