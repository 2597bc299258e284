/*
 * Tracks server-side mobs that wear a head item and drives that item's lifecycle through Fabric
 * events. Entity clicks go, in order, to the worn item's own action, to sneak-equipping or
 * unequipping, or to a cosmetic interaction. Load, unload, damage and death events add, suspend or
 * drop heads. Each server tick walks a snapshot of the tracked set, prunes mobs that are gone or
 * bare, ticks their head-block session and republishes their appearance. The static LOADED set is
 * shared by every server instance, so the tick and shutdown handlers filter it by server.
 */
package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;

/** Lifecycle des têtes portées par les mobs, partagé par tous les usages cosmétiques. */
public final class MobHeadService {
    /**
     * Membership is by reference, not by entity equals, and entries from every running server live
     * here together.
     */
    private static final Set<Mob> LOADED = Collections.newSetFromMap(new IdentityHashMap<>());

    private MobHeadService() {}

    /**
     * Returns an unmodifiable snapshot, so callers can iterate while the event handlers add or
     * remove mobs.
     */
    public static List<Mob> loaded() { return List.copyOf(LOADED); }

    public static void track(Mob mob) {
        // Only server-side mobs that already wear something are tracked. Mobs equipped later are
        // added by HeadEquipment.set, which calls track once the head is set.
        if (mob.level() instanceof ServerLevel && !HeadEquipment.get(mob).isEmpty()) LOADED.add(mob);
    }

    /**
     * Server-side gate for equipping: it needs a healthy progression session, progress effects on
     * the player, both entities alive in the same level, reach and line of sight. A FamiliarEntity
     * owned by another player is refused.
     */
    public static boolean eligible(ServerPlayer actor, Mob mob) {
        var session = ProgressionService.session(actor.level().getServer());
        return session != null && session.healthy
                && ProgressEffects.get(actor) != null
                && actor.isAlive() && !actor.isSpectator()
                && mob.isAlive() && !mob.isRemoved() && mob.level() == actor.level()
                && actor.isWithinEntityInteractionRange(mob, 0.0) && actor.hasLineOfSight(mob)
                && (!(mob instanceof FamiliarEntity pet) || pet.owner() == actor);
    }

    public static void register() {
        // Runs on both sides: the client only decides SUCCESS or PASS from the cosmetic
        // appearance, and the server performs the action. PASS leaves the click to vanilla
        // handling.
        UseEntityCallback.EVENT.register((actor, level, hand, target, hit) -> {
            if (hand != InteractionHand.MAIN_HAND || actor.isSpectator() || !(target instanceof Mob mob)
                    || ProgressEffects.get(actor) == null) return InteractionResult.PASS;
            ItemStack stack = level.isClientSide() ? HeadCosmeticService.appearance(mob) : HeadEquipment.get(mob);
            // Main vide sans s'accroupir : l'action de l'objet porté passe avant l'équipement et les cosmétiques.
            if (!actor.isShiftKeyDown() && actor.getMainHandItem().isEmpty()
                    && MobHeadActions.itemInteractive(stack)) {
                if (actor instanceof ServerPlayer player) MobHeadActions.use(player, mob);
                return InteractionResult.SUCCESS;
            }
            // Example: sneaking with an empty hand on a bare mob gives equipment false, and the
            // sneak then forces PASS. Sneaking while holding anything makes equipment true, so
            // equip runs.
            boolean equipment = actor.isShiftKeyDown()
                    && (!actor.getMainHandItem().isEmpty() || !stack.isEmpty());
            if (!equipment && (actor.isShiftKeyDown() || !HeadCosmeticData.interactive(stack))) {
                return InteractionResult.PASS;
            }
            if (actor instanceof ServerPlayer player) {
                if (equipment) equip(player, mob);
                else if (mob.isAlive() && player.isWithinEntityInteractionRange(mob, 0.0)
                        && player.hasLineOfSight(mob)) {
                    // Reach and line of sight are checked here because the cosmetic path does not
                    // go through eligible as equip does.
                    HeadCosmeticService.interact(player, mob);
                }
            }
            return InteractionResult.SUCCESS;
        });
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Publishing on load makes the appearance attachment match the head the mob was saved
            // with.
            if (entity instanceof Mob mob) { track(mob); MobHeadActions.addLureGoal(mob); publish(mob); }
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (!(entity instanceof Mob mob)) return;
            // A destroying removal such as a kill or discard drops the head as an item. A null
            // reason or a non-destroying unload only suspends the session, and the head stays on
            // the mob.
            if (mob.getRemovalReason() != null && mob.getRemovalReason().shouldDestroy()) drop(mob);
            else HeadBlockService.suspend(mob);
            LOADED.remove(mob);
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // A zero taken amount, such as a fully blocked hit, does not trigger the head.
            if (entity instanceof Mob mob && taken > 0.0F && mob.isAlive() && !HeadEquipment.get(mob).isEmpty()) {
                MobHeadActions.activate(mob, source, true);
            }
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof Mob mob) drop(mob);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            MobHeadActions.tick(server);
            // Iterates a copy because the loop removes entries from LOADED.
            for (Mob mob : List.copyOf(LOADED)) {
                // Skips mobs that belong to another running server.
                if (mob.level().getServer() != server) continue;
                if (mob.isRemoved() || !mob.isAlive() || HeadEquipment.get(mob).isEmpty()) {
                    HeadBlockService.suspend(mob);
                    LOADED.remove(mob);
                } else {
                    var session = HeadBlockService.session(mob);
                    if (session != null) session.tick();
                    publish(mob);
                }
            }
        });
        // Runs before SERVER_STOPPED, which then forgets this server's mobs and clears the action
        // state.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Suspend les sessions des mobs encore chargés avant l'arrêt du serveur.
            for (Mob mob : List.copyOf(LOADED)) if (mob.level().getServer() == server) HeadBlockService.suspend(mob);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            LOADED.removeIf(mob -> mob.level().getServer() == server);
            MobHeadActions.clear(server);
        });
    }

    /**
     * Toggles the head. With a head worn and an empty hand, it removes the head and gives it to
     * the player. With no head and an item held, it equips one item: holding 5 leaves 4 in the
     * hand. A worn head plus a held item is refused with "occupied".
     */
    public static boolean equip(ServerPlayer actor, Mob mob) {
        if (!actor.isShiftKeyDown() || !eligible(actor, mob)) return false;
        if (!HeadEquipment.mob(mob).readable()) { message(actor, "unreadable"); return false; }
        ItemStack held = actor.getMainHandItem();
        ItemStack worn = HeadEquipment.get(mob);
        if (!worn.isEmpty()) {
            if (!held.isEmpty()) { message(actor, "occupied"); return false; }
            ItemStack returned = HeadEquipment.get(mob);
            // Clears the slot before giving the item back, so the stack is never both worn and
            // held.
            HeadEquipment.set(mob, ItemStack.EMPTY);
            actor.getInventory().placeItemBackInInventory(returned, Prediction.SERVER_ONLY);
            // Syncs the changed inventory slot to the client.
            actor.inventoryMenu.broadcastChanges();
            message(actor, "removed");
            return true;
        }
        if (held.isEmpty()) return false;
        HeadEquipment.set(mob, held.copyWithCount(1));
        held.consume(1, actor);
        actor.inventoryMenu.broadcastChanges();
        // Ticks the session at once so the new head takes effect without waiting for the next
        // server tick.
        var session = HeadBlockService.session(mob);
        if (session != null) session.tick();
        publish(mob);
        message(actor, "equipped");
        return true;
    }

    /**
     * Clears the slot before dropping. A later call, such as a destroying unload after
     * AFTER_DEATH, then finds it empty and returns without dropping a second copy.
     */
    public static void drop(Mob mob) {
        if (HeadEquipment.get(mob).isEmpty()) return;
        ItemStack stack = HeadEquipment.get(mob);
        HeadEquipment.set(mob, ItemStack.EMPTY);
        HeadEquipment.drop(mob, stack);
        LOADED.remove(mob);
    }

    public static void publish(Mob mob) {
        if (!(mob.level() instanceof ServerLevel)) return;
        // A writable book is shown with empty content, so journal pages are not copied into the
        // appearance attachment.
        ItemStack shown = HeadBlockService.appearance(mob, HeadEquipment.get(mob)).copy();
        if (shown.is(Items.WRITABLE_BOOK)) shown.set(DataComponents.WRITABLE_BOOK_CONTENT,
                WritableBookContent.EMPTY);
        AccessoryService.Appearance old = mob.getAttachedOrElse(AccessoryService.APPEARANCE, AccessoryService.Appearance.EMPTY);
        // ItemStack.matches compares item, count and components, so the per-tick publish writes
        // the attachment only when the shown head changes. The first record component is always
        // written empty.
        if (!ItemStack.matches(old.head(), shown)) {
            mob.setAttached(AccessoryService.APPEARANCE, new AccessoryService.Appearance(ItemStack.EMPTY, shown.copy()));
        }
    }

    /**
     * Keys used are unreadable, occupied, removed and equipped.
     */
    private static void message(ServerPlayer p, String key) {
        p.sendOverlayMessage(Component.translatable("sanctuary.mob_head." + key));
    }
}
