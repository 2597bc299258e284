/*
 * Runs companion abilities on the server, and most ability methods follow one pattern: check
 * preconditions, then return Prepared.no with a reason key or Prepared.yes holding a runnable that
 * applies the effect when invoked. Abilities that last several ticks, the item magnet and the
 * spectral-hand break, queue a Work through work() into the shared static WORK list, tagged with
 * the player and the companion equipped at that moment. register() hooks the end-of-tick loop that
 * advances each entry and drops it once the work finishes, the player no longer has companions
 * available, or a different companion is equipped. The file also provides horse ownership and
 * chest access helpers and the item-pickup filters that the magnet reuses.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.building.BuildingLimits;
import fr.ixrerix.sanctuary.building.BuildingManager;
import fr.ixrerix.sanctuary.mining.MiningManager;
import fr.ixrerix.sanctuary.mixin.BuildingBlockItemAccess;
import fr.ixrerix.sanctuary.mixin.CompanionItemAccess;
import fr.ixrerix.sanctuary.progression.ProgressEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Companion abilities and the per-tick work some of them schedule on the server. */
public final class CompanionWork {
    /**
     * tick() returns false when finished; the tick loop and cancel() call close() when they drop
     * an entry, while the server-stop hook removes entries without calling it.
     */
    private interface Work {
        boolean tick();
        default void close() {}
    }

    /**
     * Tags the work with the companion equipped when it was queued, so switching companions ends
     * it.
     */
    private record OwnedWork(ServerPlayer player, CompanionType type, Work work) {}

    /**
     * Shared by every server in the process, hence the server comparisons below; loops iterate
     * over copies because they remove entries as they go.
     */
    private static final List<OwnedWork> WORK = new ArrayList<>();

    private CompanionWork() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Iterating a copy avoids ConcurrentModificationException from remove() and from work
            // queued during a tick; entries for other servers are skipped. The || chain
            // short-circuits, so tick() runs only while the companion is available and unchanged,
            // and a false return ends the work.
            for (OwnedWork task : new ArrayList<>(WORK)) {
                if (task.player().level().getServer() == server
                        && (!CompanionService.available(task.player())
                            || CompanionService.equipped(task.player()) != task.type()
                            || !task.work().tick())) {
                    // close() runs before removal so visible leftovers, such as the block-crack
                    // overlay, are cleared.
                    task.work().close();
                    WORK.remove(task);
                }
            }
        });
        // Removes the stopped server's entries so no player reference outlives it.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> WORK.removeIf(w -> w.player().level().getServer() == s));
    }

    public static void cancel(ServerPlayer p) {
        // Matches by object identity, so only this ServerPlayer instance's work is closed; the
        // CompanionPlatform state for the player is then cleared too.
        for (OwnedWork w : new ArrayList<>(WORK)) if (w.player() == p) {
            w.work().close();
            WORK.remove(w);
        }
        CompanionPlatform.clear(p);
    }

    private static void work(ServerPlayer p, Work work) {
        WORK.add(new OwnedWork(p, CompanionService.equipped(p), work));
    }

    public static boolean owned(ServerPlayer p, AbstractHorse horse) {
        // False for untamed horses and for tamed ones with no owner reference.
        return horse.isTamed() && horse.getOwnerReference() != null && horse.getOwnerReference().matches(p);
    }

    /**
     * Wraps a chested horse's chest as a Container view: every read and write goes straight
     * through the horse's slot accessors, so no items are copied. Returns null without a chest or
     * when the slot count falls outside 1 to 54.
     */
    public static Container mountStorage(AbstractHorse horse) {
        if (!(horse instanceof AbstractChestedHorse chest) || !chest.hasChest()) return null;
        // Three rows per column, e.g. 5 columns give 15 slots.
        int count = horse.getInventoryColumns() * 3;
        if (count < 1 || count > 54) return null;
        return new Container() {
            public int getContainerSize() {
                return count;
            }

            public boolean isEmpty() {
                for (int i = 0; i < count; i++) if (!getItem(i).isEmpty()) return false;
                return true;
            }

            public ItemStack getItem(int i) {
                SlotAccess slot = horse.getSlot(500 + i);
                // Out-of-range indexes and missing slots read as EMPTY, so isEmpty and removeItem
                // can probe safely.
                return i >= 0 && i < count && slot != null ? slot.get() : ItemStack.EMPTY;
            }

            public ItemStack removeItem(int i, int amount) {
                ItemStack stack = getItem(i);
                // split shrinks the original stack and returns the taken part, e.g. 10 items split
                // by 4 returns 4 and leaves 6, which is written back to the slot.
                ItemStack removed = stack.split(amount);
                setItem(i, stack);
                return removed;
            }

            public ItemStack removeItemNoUpdate(int i) {
                ItemStack item = getItem(i);
                setItem(i, ItemStack.EMPTY);
                return item;
            }

            public void setItem(int i, ItemStack stack) {
                SlotAccess slot = horse.getSlot(500 + i);
                // Writes outside 0 to count-1 or to a missing slot are silently ignored.
                if (i >= 0 && i < count && slot != null) slot.set(stack);
            }

            public void setChanged() {}

            public boolean stillValid(Player p) {
                // 9 is 3 squared, so the player must stay within 3 blocks of a living horse that
                // it still owns.
                return horse.isAlive() && horse.distanceToSqr(p) <= 9
                        && horse.getOwnerReference() != null && horse.getOwnerReference().matches(p);
            }

            public void clearContent() {
                for (int i = 0; i < count; i++) setItem(i, ItemStack.EMPTY);
            }
        };
    }

    public static boolean free(ServerPlayer p, ItemEntity item) {
        // An item is free when it is alive, has no pickup delay, its sanctuary$pickupOwner is
        // unset or equal to this player's UUID, its getOwner() is null or this player, and
        // CompanionWorld.visible accepts it.
        UUID target = ((CompanionItemAccess) item).sanctuary$pickupOwner();
        return item.isAlive()
                && !item.hasPickUpDelay()
                && (target == null || target.equals(p.getUUID()))
                && (item.getOwner() == null || item.getOwner() == p)
                && CompanionWorld.visible(p, item);
    }

    private static List<ItemEntity> items(ServerPlayer p, double radius, ItemStack match) {
        // The box query is a cube; the squared-distance test trims it to a sphere. An EMPTY match
        // accepts any item, and results come nearest first.
        return p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(radius),
                e -> e.distanceToSqr(p) <= radius * radius
                        && free(p, e)
                        && (match.isEmpty() || ItemStack.isSameItemSameComponents(e.getItem(), match))).stream()
                .sorted(Comparator.comparingDouble(p::distanceToSqr))
                .toList();
    }

    public static void pickupOne(ServerPlayer p, double radius) {
        List<ItemEntity> items = items(p, radius, ItemStack.EMPTY);
        // Uses playerTouch, the same path as walking into the item, on the nearest one only.
        if (!items.isEmpty()) items.getFirst().playerTouch(p);
    }

    public static void pickupChosen(ServerPlayer p, double radius) {
        ItemStack chosen = p.getOffhandItem();
        // With an empty off hand nothing is collected; otherwise every free nearby item matching
        // it is.
        if (chosen.isEmpty()) return;
        for (ItemEntity item : items(p, radius, chosen)) item.playerTouch(p);
    }

    public static CompanionActions.Prepared magnet(ServerPlayer p) {
        // Copied so that later changes to the off-hand stack do not change what is matched.
        ItemStack chosen = p.getOffhandItem().copy();
        if (chosen.isEmpty()) return CompanionActions.Prepared.no("need_offhand");
        Vec3 center = p.position();
        BlockHitResult hit = CompanionWorld.block(p, 8.0, false);
        // Looking at a note block within 8 blocks moves the pull target to one block above the hit
        // point; otherwise items are pulled toward the player.
        if (hit != null && p.level().getBlockState(hit.getBlockPos()).is(Blocks.NOTE_BLOCK))
            center = hit.getLocation().add(0, 1, 0);
        // center is reassigned above, so this effectively final copy is what the lambdas capture.
        Vec3 anchor = center;
        // 64.0 is 8 squared; limit(16) keeps the first 16 returned by the query, not necessarily
        // the nearest.
        List<ItemEntity> selected = p.level().getEntitiesOfClass(ItemEntity.class, new AABB(anchor, anchor).inflate(8.0),
                e -> e.position().distanceToSqr(anchor) <= 64.0
                        && ItemStack.isSameItemSameComponents(chosen, e.getItem())
                        && free(p, e)).stream().limit(16).toList();
        if (selected.isEmpty()) return CompanionActions.Prepared.no("no_target");
        return CompanionActions.Prepared.yes(() -> work(p, new Work() {
            int ticks;

            public boolean tick() {
                // ticks reaches 161 on the 161st call, so pulling lasts at most 160 ticks.
                if (++ticks > 160) return false;
                for (ItemEntity item : selected) {
                    // Rechecked every tick, so items picked up, despawned or pushed more than 8
                    // blocks from the anchor are skipped.
                    if (!free(p, item) || item.position().distanceToSqr(anchor) > 64.0) continue;
                    // Re-evaluated each tick: if the note block is broken mid-pull, items switch
                    // to the player's current position.
                    Vec3 destination = hit != null && p.level().getBlockState(hit.getBlockPos()).is(Blocks.NOTE_BLOCK)
                            ? anchor : p.position().add(0, 0.3, 0);
                    if (!CompanionWorld.loaded(p.level(), item.position(), destination)) continue;
                    // Any collision block between item and destination leaves the item alone this
                    // tick; fluids do not block it.
                    BlockHitResult ray = p.level().clip(new ClipContext(item.position(), destination,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, item));
                    if (ray.getType() != HitResult.Type.MISS) continue;
                    // A fixed speed of 0.25 toward the destination, e.g. an item 4 blocks due east
                    // of it gets (-0.25, 0, 0).
                    item.setDeltaMovement(destination.subtract(item.position()).normalize().scale(0.25));
                    // Squared distance under 2 means within about 1.41 blocks, at which point the
                    // item is picked up directly.
                    if (item.distanceToSqr(p) < 2.0) item.playerTouch(p);
                }
                // Keeps running even when every item is gone; only the tick limit, cancel or the
                // loop's checks end it.
                return true;
            }
        }));
    }

    public static CompanionActions.Prepared milk(ServerPlayer p) {
        // Only allies that CompanionWorld.allies returns and that have poison or hunger count.
        List<ServerPlayer> targets = CompanionWorld.allies(p, 3.0, 3, true).stream()
                .filter(q -> q.hasEffect(MobEffects.POISON) || q.hasEffect(MobEffects.HUNGER)).toList();
        if (targets.isEmpty()) return CompanionActions.Prepared.no("no_effect");
        // The plan reserves one milk bucket and room for the empty bucket; commit() applies both
        // only when the action runs.
        CompanionInventory.Plan plan = new CompanionInventory.Plan(p);
        if (!plan.take(Items.MILK_BUCKET, 1)) return CompanionActions.Prepared.no("need_milk");
        if (!plan.give(new ItemStack(Items.BUCKET))) return CompanionActions.Prepared.no("no_space");
        return CompanionActions.Prepared.yes(() -> {
            plan.commit();
            // Cleanses the targets fixed at preparation time.
            for (ServerPlayer q : targets) {
                q.removeEffect(MobEffects.POISON);
                q.removeEffect(MobEffects.HUNGER);
            }
        });
    }

    public static CompanionActions.Prepared pollinate(ServerPlayer p) {
        CompanionInventory.Plan plan = new CompanionInventory.Plan(p);
        // The cap is the smallest of 4, the building area limit and the bone meal carried, e.g. 10
        // bone meal with an area limit of 2 gives 2.
        int amount = Math.min(Math.min(4, BuildingLimits.area(ProgressEffects.get(p).building())), plan.count(s -> s.is(Items.BONE_MEAL)));
        // A zero from any of the three limits refuses with need_bonemeal.
        if (amount == 0) return CompanionActions.Prepared.no("need_bonemeal");
        List<BlockPos> plants = CompanionWorld.scan(p, (int) Math.ceil(p.blockInteractionRange()), amount, pos -> {
            BlockState state = p.level().getBlockState(pos);
            // The scan radius is the interaction range rounded up, so each position is rechecked
            // against the exact range from the eyes, bonemeal validity, line of sight and the grow
            // permission.
            return p.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) <= Math.pow(p.blockInteractionRange(), 2)
                    && state.getBlock() instanceof BonemealableBlock plant
                    && plant.isValidBonemealTarget(p.level(), pos, state, BonemealSource.INTERACTION)
                    && CompanionWorld.line(p, Vec3.atCenterOf(pos))
                    && CompanionWorld.permitted(p, pos, "grow");
        });
        if (plants.isEmpty()) return CompanionActions.Prepared.no("no_target");
        // Reserves one bone meal per plant found, which can be fewer than the cap.
        plan.take(Items.BONE_MEAL, plants.size());
        return CompanionActions.Prepared.yes(() -> {
            plan.commit();
            for (BlockPos pos : plants) {
                // A fresh stack is passed to growCrop, so the player's own items are consumed only
                // through the committed plan.
                BoneMealItem.growCrop(new ItemStack(Items.BONE_MEAL), p.level(), pos);
                p.level().levelEvent(1505, pos, 0);
            }
        });
    }

    public static CompanionActions.Prepared broth(ServerPlayer p) {
        List<ServerPlayer> targets = CompanionWorld.allies(p, 4.0, 3, true).stream()
                .filter(q -> q.getHealth() < q.getMaxHealth() && CompanionEffects.canRecover(q, false)).toList();
        if (targets.isEmpty()) return CompanionActions.Prepared.no("no_effect");
        CompanionInventory.Plan plan = new CompanionInventory.Plan(p);
        if (!plan.take(Items.MUSHROOM_STEW, 1)) return CompanionActions.Prepared.no("need_stew");
        if (!plan.give(new ItemStack(Items.BOWL))) return CompanionActions.Prepared.no("no_space");
        return CompanionActions.Prepared.yes(() -> {
            plan.commit();
            for (ServerPlayer q : targets) {
                // CompanionEffects.recovery gates each heal when the action runs, so a target that
                // became ineligible after preparation gets nothing.
                if (CompanionEffects.recovery(p, q, false))
                    CompanionEffects.add(p, q, CompanionEffects.Kind.HEAL, 100, 1.0F);
            }
        });
    }

    public static CompanionActions.Prepared potion(ServerPlayer p) {
        return CompanionGestures.potion(p);
    }

    public static CompanionActions.Prepared cloud(ServerPlayer p) {
        return CompanionPlatform.prepare(p);
    }

    public static CompanionActions.Prepared spectralHand(ServerPlayer p) {
        // Reaches 2 blocks beyond normal interaction range. Standing places the main-hand block
        // against the hit face; crouching queues a gradual break. Blocks with a block entity are
        // refused in both modes.
        BlockHitResult hit = CompanionWorld.block(p, p.blockInteractionRange() + 2.0, false);
        if (hit == null) return CompanionActions.Prepared.no("no_target");
        BlockPos pos = hit.getBlockPos();
        BlockState state = p.level().getBlockState(pos);
        ItemStack tool = p.getMainHandItem();
        if (p.level().getBlockEntity(pos) != null
                || !CompanionWorld.permitted(p, pos, p.isCrouching() ? "break" : "build"))
            return CompanionActions.Prepared.no("refused");
        if (!p.isCrouching()) {
            // Placing needs building level 1 or more and a BlockItem in the main hand.
            if (ProgressEffects.get(p).building() < 1) return CompanionActions.Prepared.no("refused");
            if (!(tool.getItem() instanceof BlockItem item)) return CompanionActions.Prepared.no("need_block");
            BlockPlaceContext context = new BlockPlaceContext(p, InteractionHand.MAIN_HAND, tool, hit);
            // Computed before acting so a placement that would fail is refused without any effect.
            BlockState placed = ((BuildingBlockItemAccess) item).sanctuary$placementState(context);
            // The clicked position can be the neighbour on the hit face rather than the hit block,
            // so permission is checked again where the block will actually go.
            if (placed == null || !CompanionWorld.permitted(p, context.getClickedPos(), "build"))
                return CompanionActions.Prepared.no("blocked");
            return CompanionActions.Prepared.yes(() -> {
                // Stops the player's BuildingManager and MiningManager work before acting.
                BuildingManager.interrupt(p);
                MiningManager.interrupt(p);
                item.place(context);
            });
        }
        // Refuses unbreakable blocks (negative destroy speed), blocks whose drops need a tool the
        // player lacks, and mining level below 1.
        if (state.getDestroySpeed(p.level(), pos) < 0 || !p.hasCorrectToolForDrops(state) || ProgressEffects.get(p).mining() < 1)
            return CompanionActions.Prepared.no("need_tool");
        float perTick = state.getDestroyProgress(p, p.level(), pos);
        // Zero or less per tick means the block would never break.
        if (perTick <= 0) return CompanionActions.Prepared.no("need_tool");
        return CompanionActions.Prepared.yes(() -> {
            BuildingManager.interrupt(p);
            MiningManager.interrupt(p);
            work(p, new Work() {
                float progress;

                public boolean tick() {
                    // Ends when the block state changes, the exact held stack object differs,
                    // permission is lost, the block leaves range plus 2, or the original hit point
                    // goes out of sight.
                    if (p.level().getBlockState(pos) != state || p.getMainHandItem() != tool
                            || !CompanionWorld.permitted(p, pos, "break")
                            || p.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > Math.pow(p.blockInteractionRange() + 2.0, 2)
                            || !CompanionWorld.line(p, hit.getLocation())) return false;
                    // Recomputed each tick, so changes to the tool or the player's effects alter
                    // the speed mid-break.
                    progress += state.getDestroyProgress(p, p.level(), pos);
                    // Crack stage is progress times ten, capped at 9, e.g. progress 0.47 shows
                    // stage 4; the player's entity id keys the overlay.
                    p.level().destroyBlockProgress(p.getId(), pos, Math.min(9, (int) (progress * 10)));
                    if (progress >= 1) {
                        // Breaks through the player's game mode, so normal drops and tool wear
                        // apply, and then ends the work.
                        p.gameMode.destroyBlock(pos);
                        return false;
                    }
                    return true;
                }

                public void close() {
                    // -1 removes the crack overlay when the tick loop or cancel drops the work.
                    p.level().destroyBlockProgress(p.getId(), pos, -1);
                }
            });
        });
    }
}
