/*
 * Keeps at most one familiar entity per player per server in ACTIVE, driven by an end-of-tick hook
 * that calls tick for every online player. tick reads the spawn egg in the familiar accessory
 * slot, rolls its size once, asks FamiliarBattle to prepare, and then discards a familiar that
 * died, changed level or no longer matches the slot egg. A missing familiar is respawned at most
 * every 10 player ticks. Disconnects and server shutdown discard familiars, and melee hits on
 * familiars are routed to duels, carrying, battles or a tap.
 */
package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarDuels;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/** Server-authoritative familiars, one per player, kept outside the inventory. */
public final class FamiliarService {
    /**
     * Created at class load. noSave keeps familiars out of saved chunks, so tick spawns them again
     * after the player returns.
     */
    public static final EntityType<FamiliarEntity> TYPE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            SanctuaryMod.id("familiar"),
            EntityType.Builder.<FamiliarEntity>of(FamiliarEntity::new, MobCategory.CREATURE)
                    .sized(.5f, .7f).eyeHeight(.5f).noSave().noSummon().noLootTable()
                    .fireImmune()
                    .clientTrackingRange(8).updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, SanctuaryMod.id("familiar")))
    );
    /**
     * Weak on the server key, and keyed inside by owner UUID. An entry is stored only after
     * addFreshEntity succeeds.
     */
    private static final Map<MinecraftServer, Map<UUID, FamiliarEntity>> ACTIVE = new WeakHashMap<>();

    private FamiliarService() {}

    /**
     * Default attributes must be registered for TYPE before TYPE.create is used in tick.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(TYPE, Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, .28)
                .add(Attributes.FLYING_SPEED, .38).add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0));
        // Checks run in order: non-familiar targets and spectators pass, a familiar owned by a
        // player who is fighting a duel blocks the hit, and carry pairing consumes the hit. Battle
        // enemies pass through to normal damage. Every other hit taps the pet when it is in reach
        // and in sight, and returns SUCCESS, which stops the vanilla attack.
        AttackEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            if (!(target instanceof FamiliarEntity pet) || player.isSpectator()) return InteractionResult.PASS;
            if (pet.owner() != null && FamiliarDuels.fighting(pet.owner())) return InteractionResult.FAIL;
            if (CarryService.pair(player, pet)) return InteractionResult.FAIL;
            if (player instanceof ServerPlayer attacker && FamiliarBattle.enemy(attacker, pet)) return InteractionResult.PASS;
            if (player instanceof ServerPlayer p && p.isWithinEntityInteractionRange(pet, 0)
                    && p.hasLineOfSight(pet)) pet.tap(p);
            return InteractionResult.SUCCESS;
        });
        ServerTickEvents.END_SERVER_TICK.register(s -> s.getPlayerList().getPlayers().forEach(FamiliarService::tick));
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> remove(s, h.player.getUUID()));
        // Discards every familiar of the stopping server and drops its whole map in one step.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            var entities = ACTIVE.remove(s);
            if (entities != null) entities.values().forEach(Entity::discard);
        });
    }

    /**
     * Returns null when the player has no recorded familiar. The empty Map.of() default covers
     * servers that have no entry yet.
     */
    public static FamiliarEntity active(ServerPlayer player) {
        return ACTIVE.getOrDefault(player.level().getServer(), Map.of()).get(player.getUUID());
    }

    /** Renames the owner's equipped familiar egg with a name tag. */
    public static boolean rename(ServerPlayer player, FamiliarEntity pet, ItemStack tag) {
        // Fails unless this player owns the pet and the stack is a name tag that carries a custom
        // name.
        if (pet.owner() != player || !tag.is(Items.NAME_TAG)
                || tag.getCustomName() == null) return false;
        ItemStack egg = AccessoryAccess.of(player).getItem(AccessoryContainer.FAMILIAR);
        if (!(egg.getItem() instanceof SpawnEggItem)) return false;
        // The renamed copy is written back into the slot instead of editing the slot stack
        // directly.
        egg = egg.copy();
        egg.set(DataComponents.CUSTOM_NAME, tag.getCustomName());
        AccessoryAccess.of(player).setItem(AccessoryContainer.FAMILIAR, egg);
        // tick discards any familiar whose egg differs from the slot egg, so the pet is rebound to
        // the renamed copy.
        pet.bind(player, egg);
        if (!player.isCreative()) tag.shrink(1);
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    /**
     * Any failed precondition discards the player's current familiar.
     */
    public static void tick(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        ItemStack egg = AccessoryAccess.of(player).getItem(AccessoryContainer.FAMILIAR);
        if (!SanctuaryInventoryCapacity.active(player) || !player.isAlive() || player.isSpectator()
                || !(egg.getItem() instanceof SpawnEggItem))
        {
            remove(server, player.getUUID());
            return;
        }
        // initialize returns the same instance when a size is already stored, so only a fresh roll
        // is written back.
        ItemStack sized = FamiliarSize.initialize(egg, player.getRandom());
        if (sized != egg) {
            // Store the freshly rolled size back into the accessory slot.
            egg = sized; AccessoryAccess.of(player).setItem(AccessoryContainer.FAMILIAR, egg); player.inventoryMenu.broadcastChanges();
        }
        boolean combatReady = FamiliarBattle.prepare(player);
        // The slot is read again after FamiliarBattle.prepare, so the comparison below uses
        // whatever the slot holds at that point.
        egg = AccessoryAccess.of(player).getItem(AccessoryContainer.FAMILIAR);
        if (!combatReady) { remove(server, player.getUUID()); return; }

        FamiliarEntity pet = active(player);
        // A dead, removed or cross-level familiar, or one bound to a different egg or different
        // components, is discarded and then respawned.
        if (pet != null && (!pet.isAlive() || pet.isRemoved() || pet.level() != player.level()
                || !ItemStack.isSameItemSameComponents(pet.egg(), egg)))
        {
            remove(server, player.getUUID());
            pet = null;
        }
        if (pet != null) return;
        // Spawn attempts are throttled to every 10th player tick. For example, a familiar dropped
        // at tickCount 23 is retried at 30 at the earliest.
        if (player.tickCount % 10 != 0) return;

        // Only spawn a familiar when the egg's entity type produces a mob.
        if (SpawnEggItem.getType(egg).create(player.level(), EntitySpawnReason.MOB_SUMMONED)
                instanceof Mob)
        {
            var fresh = TYPE.create(player.level(), EntitySpawnReason.MOB_SUMMONED);
            // On failure nothing is stored, so the next throttled tick tries again.
            if (fresh == null) return;
            fresh.bind(player, egg);
            fresh.setPos(player.position());
            FamiliarBattle.spawned(player, fresh);
            // If no spot near the owner is found, the entity is never added and the attempt
            // repeats later.
            if (!fresh.teleportNearOwner()) return;
            if (player.level().addFreshEntity(fresh))
                ACTIVE.computeIfAbsent(server, s -> new HashMap<>()).put(player.getUUID(), fresh);
        }
    }

    /**
     * Does nothing when the server or owner has no entry. Otherwise it drops the entry and
     * discards the entity.
     */
    private static void remove(MinecraftServer server, UUID owner) {
        var map = ACTIVE.get(server);
        if (map == null) return;
        FamiliarEntity pet = map.remove(owner);
        if (pet != null) pet.discard();
    }
}
