/*
 * Tracks arrows that players fire while a companion ability is armed, and applies that ability
 * when the arrow hits or lands. fired() checks that the ability matches the weapon, adds potion
 * effects and records the shot together with the allies who may see its result. damage() and
 * impact() then look the shot up through live(), which drops shots that have become stale. Each
 * shot is removed from the map once its effect has fired, so it acts at most once.
 */
package fr.ixrerix.sanctuary.companion;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.HitResult;

public final class CompanionArrows {
    /**
     * armed is the ability taken from the player when the arrow was fired. readers lists the UUIDs
     * of the allies who were near the player at that moment.
     */
    private record Shot(CompanionActions.Armed armed, List<UUID> readers) {
    }

    /**
     * Keyed weakly by projectile, so an arrow that is never resolved leaves the map once the
     * entity object is garbage-collected.
     */
    private static final Map<Projectile, Shot> SHOTS = new WeakHashMap<>();

    private CompanionArrows() {
    }

    public static void fired(final Projectile projectile) {
        if (!(projectile.getOwner() instanceof ServerPlayer player)
                || !(projectile instanceof AbstractArrow arrow))
            return;
        var armed = CompanionActions.armed(player);
        if (armed == null)
            return;
        ItemStack weapon = arrow.getWeaponItem();
        if (weapon == null)
            return;
        // Skeleton-like types only count with a bow, and a pillager only counts with a crossbow.
        // Any other pairing leaves the armed ability unused.
        var bow = Set.of(CompanionType.SKELETON, CompanionType.BOGGED, CompanionType.PARCHED, CompanionType.STRAY)
                .contains(armed.type()) && weapon.is(Items.BOW);
        if (!bow && (armed.type() != CompanionType.PILLAGER || !weapon.is(Items.CROSSBOW)))
            return;
        // Effects can only be attached to a plain Arrow, so spectral and other arrow kinds still
        // get recorded but without a potion.
        if (arrow instanceof Arrow concrete) {
            switch (armed.type()) {
                case BOGGED -> concrete.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
                case PARCHED -> concrete.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600));
                case STRAY -> concrete.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 600));
                default -> {
                }
            }
        }
        // The ability is consumed only here, after every check has passed, so an arrow that fails
        // a check leaves it armed for the next shot.
        SHOTS.put(projectile, new Shot(CompanionActions.consumeArmed(player), CompanionWorld.allies(player, 16, 4, true)
                .stream().map(Entity::getUUID).toList()));
    }

    /**
     * Returns the shot's ability only while it is still valid. The shot is dropped if the owner is
     * no longer available, has switched companion type, is in another level than the arrow, or the
     * arrow has existed for more than 200 ticks.
     */
    private static CompanionActions.Armed live(final Projectile shot) {
        var data = SHOTS.get(shot);
        if (data == null)
            return null;
        var armed = data.armed();
        var player = armed.cast().owner;
        if (!CompanionService.available(player) || CompanionService.equipped(player) != armed.type()
                || shot.level() != player.level() || shot.tickCount > 200) {
            SHOTS.remove(shot);
            return null;
        }
        return armed;
    }

    public static void damage(final Projectile shot, final LivingEntity target) {
        var armed = live(shot);
        if (armed == null)
            return;
        var player = armed.cast().owner;
        if (!CompanionWorld.enemy(player, target) || !CompanionWorld.visible(player, target))
            return;
        // The shot is removed before the effect starts, so a later hit or impact by the same arrow
        // does nothing.
        var metadata = SHOTS.remove(shot);
        switch (armed.type()) {
            // Skeleton shots mark the target for the recorded readers for up to 120 steps. The
            // step stops early if the target dies or leaves the owner's level.
            case SKELETON -> CompanionFlight.add(player, new CompanionFlight.Step() {
                int age;

                @Override
                public boolean tick() {
                    if (++age > 120 || !target.isAlive() || target.level() != player.level())
                        return false;
                    // Markers are refreshed on steps 1, 6, 11 and so on, every fifth step. Readers
                    // who are offline, in another level, outside an eligible zone or not permitted
                    // to probe at the target's block are skipped for that round.
                    if (age % 5 == 1)
                        for (var uuid : metadata.readers()) {
                            // The owner is used directly. Other readers are looked up in the
                            // server's player list each round, because they may have logged out
                            // since the shot.
                            var p = uuid.equals(player.getUUID()) ? player
                                    : player.level().getServer().getPlayerList().getPlayer(uuid);
                            if (p == null || p.level() != player.level() || !CompanionZones.eligible(player, p))
                                continue;
                            if (!CompanionWorld.permitted(p, target.blockPosition(), "probe"))
                                continue;
                            CompanionService.marker(p, target.getBoundingBox().getCenter(), -15268, 6,
                                    "marked");
                        }
                    return true;
                }
            });
            default -> {
            }
        }
    }

    /**
     * Only pillager shots react to landing. The shot is removed even when the owner has no line to
     * the hit point, so it never triggers twice.
     */
    public static void impact(final Projectile shot, final HitResult hit) {
        var armed = live(shot);
        if (armed == null || armed.type() != CompanionType.PILLAGER)
            return;
        var player = armed.cast().owner;
        SHOTS.remove(shot);
        if (!CompanionWorld.line(player, hit.getLocation()))
            return;
        int count = 0;
        for (var target : CompanionWorld.targets(player, 32, 32,
                e -> e instanceof Mob && CompanionWorld.enemy(player, e), true))
            if (target.position().distanceToSqr(hit.getLocation()) <= 4) {
                CompanionEffects.slow(player, target, 0.20F, 60);
                if (++count == 3)
                    break;
            }
    }

    /**
     * Removes every pending shot whose owner is this exact player object, so none of them can
     * trigger afterwards.
     */
    public static void cancel(final ServerPlayer player) {
        SHOTS.entrySet().removeIf(e -> e.getValue().armed().cast().owner == player);
    }
}
