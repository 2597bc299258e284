/*
 * Turns a TNT item worn on the head into a primed TNT entity that rides just above the wearer's
 * eyes until it explodes. Damage and death events call ignite, which spawns the entity with an
 * 80-tick fuse, empties the head slot and records the TNT and its wearer in a shared map. Each
 * server tick moves every tracked TNT back onto its wearer, drops entries whose TNT is gone, and
 * lets the TNT fall once the wearer dies, is removed or changes level. Disconnect and server stop
 * release the TNT belonging to the departing player or stopping server so it falls instead of
 * hanging in place.
 */
package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class HeadTntService {
    /**
     * Maps each primed TNT to the entity carrying it. The map is static and shared by every server
     * in the process, so each pass over it filters by server; entries leave only through the tick
     * loop, detach or shutdown.
     */
    private static final Map<PrimedTnt, LivingEntity> ARMED = new HashMap<>();

    private HeadTntService() {
    }

    public static void register() {
        // Only damage actually taken ignites, so a hit fully absorbed (taken 0) leaves the TNT
        // worn.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            if (taken > 0) {
                ignite(entity, source);
            }
        });
        // Lethal hits ignite here too; the ARMED check in ignite stops a second TNT when the
        // damage event already fired for the same wearer. Returning true never blocks the death.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (amount > 0) {
                ignite(entity, source);
            }
            return true;
        });
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            Iterator<Map.Entry<PrimedTnt, LivingEntity>> iterator = ARMED.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                var tnt = entry.getKey();
                var wearer = entry.getValue();
                // Entries from another server are skipped so one server's tick never moves or
                // drops another server's TNT.
                if (tnt.level().getServer() != server) {
                    continue;
                }
                // The TNT has exploded or been discarded, so only the entry is dropped.
                if (tnt.isRemoved()) {
                    iterator.remove();
                } else if (!wearer.isAlive() || wearer.isRemoved() || wearer.level() != tnt.level()) {
                    // Gravity comes back so the TNT falls from its last spot instead of floating
                    // where the wearer was.
                    release(tnt);
                    iterator.remove();
                } else {
                    follow(tnt, wearer);
                }
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                detach(handler.player));
        ServerLifecycleEvents.SERVER_STOPPING.register(server ->
                ARMED.entrySet().removeIf(entry -> {
                    if (entry.getKey().level().getServer() != server) {
                        return false;
                    }
                    release(entry.getKey());
                    return true;
                }));
    }

    /**
     * Returns null when there is no healthy progression session, the wearer is a player without
     * progress effects, a spectator, already carrying armed TNT, or not wearing TNT; it also
     * returns null if the level refuses the new entity, and in that case the head item is kept.
     */
    public static PrimedTnt ignite(LivingEntity wearer, DamageSource source) {
        var session = ProgressionService.session(wearer.level().getServer());
        if (session == null
                || !session.healthy
                || wearer instanceof ServerPlayer player && ProgressEffects.get(player) == null
                || wearer.isSpectator()
                || ARMED.containsValue(wearer)
                || !HeadEquipment.get(wearer).is(Items.TNT)) {
            return null;
        }
        // The explosion is credited to the attacker when it is a living entity, and otherwise to
        // the wearer itself, for example on damage with no source entity.
        var owner = source.getEntity() instanceof LivingEntity living ? living : wearer;
        var tnt = new PrimedTnt(wearer.level(), wearer.getX(), wearer.getEyeY() + 0.2, wearer.getZ(), owner);
        // 80 ticks is four seconds at the normal 20 ticks per second.
        tnt.setFuse(80);
        // Positioned with gravity off before spawning, so its first tick does not drop it off the
        // head.
        follow(tnt, wearer);
        if (!((ServerLevel) wearer.level()).addFreshEntity(tnt)) {
            return null;
        }
        // The head slot is cleared only after a successful spawn, so a refused spawn loses
        // nothing.
        HeadEquipment.set(wearer, ItemStack.EMPTY);
        ARMED.put(tnt, wearer);
        wearer.level().playSound(null, wearer.getX(), wearer.getY(), wearer.getZ(), SoundEvents.TNT_PRIMED,
                SoundSource.BLOCKS, 1.0F, 1.0F);
        if (wearer instanceof ServerPlayer sender) {
            sender.sendOverlayMessage(Component.translatable("sanctuary.cosmetic.tnt_primed"));
        }
        return tnt;
    }

    /**
     * Runs every tick for each armed TNT; zeroing velocity and disabling gravity stop vanilla TNT
     * physics from moving it between repositions, and it sits 0.2 blocks above the eyes.
     */
    private static void follow(PrimedTnt tnt, LivingEntity wearer) {
        tnt.setNoGravity(true);
        tnt.setDeltaMovement(Vec3.ZERO);
        tnt.setPos(wearer.getX(), wearer.getEyeY() + 0.2, wearer.getZ());
    }

    private static void release(PrimedTnt tnt) {
        // Velocity is zeroed too, so the released TNT drops straight down rather than keeping
        // motion.
        tnt.setNoGravity(false);
        tnt.setDeltaMovement(Vec3.ZERO);
    }

    private static void detach(LivingEntity wearer) {
        // Matches wearers by identity and releases every TNT they carry.
        ARMED.entrySet().removeIf(entry -> {
            if (entry.getValue() != wearer) {
                return false;
            }
            release(entry.getKey());
            return true;
        });
    }
}
