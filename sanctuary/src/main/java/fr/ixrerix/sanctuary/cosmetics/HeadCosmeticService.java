/*
 * Lets players act on block-shaped head cosmetics worn by players or mobs: lighting and putting
 * out candles, putting a candle on a cake, cycling a copper statue pose, and editing sign text.
 * Requests come from the vanilla use-entity callback or from Interact payloads, where a target of
 * -1 means the actor's own head reached through the inventory cursor. All of them funnel into the
 * private interact, which checks reach, sight and a per-player cooldown, then edits a copy of the
 * head stack and writes it back through HeadEquipment. Sign edits take two steps: beginEdit stores
 * a token-bearing Edit and an Open payload is sent, then a Write payload must echo that token and
 * pass valid both before and after asynchronous text filtering. Tick, disconnect and server-stop
 * hooks prune EDITS and LAST_ACTION.
 */
package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.util.StringUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CopperGolemStatueBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HeadCosmeticService {
    /**
     * One pending sign edit per acting player; weak keys let a dropped player object be collected
     * even if no hook removed it.
     */
    private static final Map<ServerPlayer, Edit> EDITS = new WeakHashMap<>();
    /**
     * Server tick count of each player's last accepted interaction, read by the 4-tick cooldown in
     * interact.
     */
    private static final Map<ServerPlayer, Integer> LAST_ACTION = new WeakHashMap<>();

    private HeadCosmeticService() {
    }

    /**
     * Payload types are registered first because the receivers below refer to them.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundConfiguration().register(HeadCosmeticPayloads.Capability.TYPE, HeadCosmeticPayloads.Capability.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HeadCosmeticPayloads.Open.TYPE, HeadCosmeticPayloads.Open.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HeadCosmeticPayloads.Interact.TYPE, HeadCosmeticPayloads.Interact.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HeadCosmeticPayloads.Write.TYPE, HeadCosmeticPayloads.Write.CODEC);

        // Receiver work is passed to the server executor so it runs on the server thread. For an
        // entity target, the sender's claim is checked again here: it must be another living
        // entity that is actually under the actor's crosshair according to aimed.
        ServerPlayNetworking.registerGlobalReceiver(HeadCosmeticPayloads.Interact.TYPE, (payload, context) -> context.server().execute(() -> {
            ServerPlayer actor = context.player();
            if (payload.target() == -1) {
                interactFromInventory(actor);
            } else if (actor.level().getEntity(payload.target()) instanceof LivingEntity target
                    && target != actor && aimed(actor, target)) {
                interact(actor, target);
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(HeadCosmeticPayloads.Write.TYPE, (payload, context) -> context.server().execute(() ->
                write(context.player(), payload)));
        // PASS lets vanilla handling continue for offhand clicks, sneaking or spectating actors,
        // non-player targets, and targets whose visible appearance head is not interactive.
        UseEntityCallback.EVENT.register((actor, level, hand, target, hit) -> {
            if (hand != InteractionHand.MAIN_HAND || actor.isShiftKeyDown() || actor.isSpectator()
                    || !(target instanceof Player player) || !HeadCosmeticData.interactive(appearance(player))) {
                return InteractionResult.PASS;
            }
            // The client answers SUCCESS only when ProgressEffects has an entry for the actor,
            // which mirrors part of the server's active check.
            if (level.isClientSide()) {
                return ProgressEffects.get(actor) != null ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            // SUCCESS is returned once interact runs, even when interact itself declines the
            // action.
            if (actor instanceof ServerPlayer serverActor && player instanceof ServerPlayer serverTarget
                    && active(serverActor)) {
                interact(serverActor, serverTarget);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });
        // Each tick drops edits on this server that valid rejects, such as expired edits, targets
        // out of reach, or a head changed since the edit began.
        ServerTickEvents.END_SERVER_TICK.register(server -> EDITS.entrySet().removeIf(
                entry -> entry.getKey().level().getServer() == server && !valid(entry.getKey(), entry.getValue())));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // A disconnect cancels both the edits made by the player and any edits aimed at the
            // player.
            EDITS.entrySet().removeIf(entry -> entry.getKey() == handler.player || entry.getValue().target == handler.player);
            LAST_ACTION.remove(handler.player);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            EDITS.entrySet().removeIf(entry -> entry.getKey().level().getServer() == server);
            LAST_ACTION.keySet().removeIf(player -> player.level().getServer() == server);
        });
    }

    /**
     * Both the actor and any player target must pass this check: a healthy progression session, a
     * ProgressEffects entry, alive, and not spectating.
     */
    private static boolean active(ServerPlayer player) {
        var session = ProgressionService.session(player.level().getServer());
        return session != null && session.healthy && ProgressEffects.get(player) != null
                && player.isAlive() && !player.isSpectator();
    }

    /**
     * Reads the visible head from the APPEARANCE attachment, using the EMPTY appearance when none
     * is attached; head() reads the equipped head instead.
     */
    public static ItemStack appearance(LivingEntity player) {
        return player.getAttachedOrElse(AccessoryService.APPEARANCE,
                AccessoryService.Appearance.EMPTY).head();
    }

    private static ItemStack head(LivingEntity player) {
        return HeadEquipment.get(player);
    }

    /**
     * Box around the eye, 0.9 wide on x and z, from 0.25 below the eye to 0.95 above it, covering
     * a block worn on the head. With the eye at y 65.62, the box spans y 65.37 to 66.57.
     */
    public static AABB bounds(LivingEntity target) {
        var at = target.getEyePosition();
        return new AABB(at.x - 0.45D, at.y - 0.25D, at.z - 0.45D,
                at.x + 0.45D, at.y + 0.95D, at.z + 0.45D);
    }

    /**
     * Casts a ray from the eye along the look vector for the actor's interaction range. The result
     * is true only if the ray enters bounds(target) and the block clip from the eye to that entry
     * point is a MISS, so no block collider is in between.
     */
    public static boolean aimed(Player actor, LivingEntity target) {
        Vec3 eye = actor.getEyePosition();
        Vec3 end = eye.add(actor.getLookAngle().scale(actor.entityInteractionRange()));
        var hit = bounds(target).clip(eye, end);
        return hit.isPresent() && actor.level().clip(new ClipContext(eye, hit.get(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor)).getType() == HitResult.Type.MISS;
    }

    /**
     * A player target must also pass active, a Mob must be alive and not removed, and any other
     * living entity fails. The head box must be in reach with no extra margin, and line of sight
     * is required.
     */
    private static boolean nearby(ServerPlayer actor, LivingEntity target) {
        return active(actor) && (target instanceof ServerPlayer player ? active(player)
                : target instanceof Mob && target.isAlive() && !target.isRemoved())
                && actor.level() == target.level()
                && actor.isWithinEntityInteractionRange(bounds(target), 0.0D)
                && actor.hasLineOfSight(target);
    }

    public static boolean interact(ServerPlayer actor, LivingEntity target) {
        return interact(actor, target, false);
    }

    /**
     * Only works while the player's own inventory screen is open. It acts on the actor's own head
     * using the carried cursor stack instead of the main hand.
     */
    public static boolean interactFromInventory(ServerPlayer actor) {
        return actor.containerMenu == actor.inventoryMenu
                && HeadCosmeticData.canInteractWithCursor(head(actor), actor.inventoryMenu.getCarried())
                && interact(actor, actor, true);
    }

    /**
     * The check order matters. The cooldown is recorded before the outcome is known, mob head
     * actions are tried before the block-state test, and the head-block handler goes before the
     * sign and candle branches.
     */
    private static boolean interact(ServerPlayer actor, LivingEntity target, boolean cursor) {
        if (!nearby(actor, target) || actor.isShiftKeyDown()) {
            return false;
        }
        int tick = actor.level().getServer().getTickCount();
        // Allow at most one action every 4 ticks per player
        if (tick - LAST_ACTION.getOrDefault(actor, -1073741824) < 4) {
            return false;
        }
        LAST_ACTION.put(actor, tick);
        ItemStack stack = head(target);
        ItemStack held = cursor ? actor.inventoryMenu.getCarried()
                : actor.getMainHandItem();
        BlockState state = HeadBlockService.state(target, stack);
        if (target instanceof Mob mob && MobHeadActions.itemInteractive(stack)) {
            return MobHeadActions.use(actor, mob);
        }
        if (state == null || !HeadCosmeticData.interactive(stack)) {
            return false;
        }
        // A cake while holding an item skips the block handler so it can reach the candle branch
        // below.
        if (HeadBlockService.handles(stack) && (!state.is(Blocks.CAKE) || held.isEmpty())) {
            return HeadBlockService.use(actor, target, cursor);
        }
        // Editing a sign needs another entity as the target and an empty hand. beginEdit returns
        // null when a different player already holds an edit on this target, and the actor is then
        // told it is busy.
        if (state.getBlock() instanceof SignBlock) {
            if (actor == target) {
                message(actor, "sign_other");
                return false;
            }
            if (!held.isEmpty()) {
                return false;
            }
            Edit edit = beginEdit(actor, target);
            if (edit == null) {
                message(actor, "sign_busy");
                return false;
            }
            ServerPlayNetworking.send(actor, new HeadCosmeticPayloads.Open(edit.token, target.getUUID(), edit.front, edit.expected));
            return true;
        }
        // Every branch edits this copy. Only branches that reach the end write it back, so a
        // refused action leaves the equipment untouched.
        ItemStack changed = stack.copy();
        // A candle can be added only to an uneaten cake (BITES 0) that has none yet. The candle's
        // item id is stored in custom data, LIT is set to false, and one candle is taken from the
        // held stack.
        if (stack.is(Items.CAKE) && HeadCosmeticData.candle(stack) == Items.AIR
                && state.getValue(CakeBlock.BITES) == 0
                && held.getItem() instanceof BlockItem block && block.getBlock() instanceof CandleBlock) {
            CustomData.update(DataComponents.CUSTOM_DATA, changed,
                    tag -> tag.putString("sanctuary:head_candle", BuiltInRegistries.ITEM.getKey(held.getItem()).toString()));
            changed.set(DataComponents.BLOCK_STATE, changed.getOrDefault(
                            DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                    .with(CandleBlock.LIT, false));
            held.consume(1, actor);
        } else if (state.getBlock() instanceof CandleBlock || state.getBlock() instanceof CandleCakeBlock) {
            boolean lit = state.getValue(CandleBlock.LIT);
            // Flint and steel or a fire charge lights an unlit candle; an empty hand puts out a
            // lit one; an empty hand on an unlit candle cake removes the stored candle; anything
            // else only shows a hint.
            if (!lit && (held.is(Items.FLINT_AND_STEEL) || held.is(Items.FIRE_CHARGE))) {
                changed.set(DataComponents.BLOCK_STATE, changed.getOrDefault(
                        DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).with(CandleBlock.LIT, true));
                if (held.is(Items.FLINT_AND_STEEL)) {
                    // The cursor stack has no hand slot, so it is damaged through the overload
                    // that takes a level and a no-op break callback.
                    if (cursor) {
                        held.hurtAndBreak(1, actor.level(), actor, item -> {
                        });
                    } else {
                        held.hurtAndBreak(1, actor, InteractionHand.MAIN_HAND);
                    }
                } else {
                    held.consume(1, actor);
                }
            } else if (held.isEmpty() && lit) {
                changed.set(DataComponents.BLOCK_STATE, changed.getOrDefault(
                        DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).with(CandleBlock.LIT, false));
            } else if (held.isEmpty() && HeadCosmeticData.candle(stack) != Items.AIR) {
                ItemStack returned = new ItemStack(HeadCosmeticData.candle(stack));
                CustomData.update(DataComponents.CUSTOM_DATA, changed, tag -> tag.remove("sanctuary:head_candle"));
                // Players with infinite materials get no candle back. Otherwise, on the cursor
                // path the candle replaces the carried stack, which is empty in this branch; from
                // the hand it goes to the inventory, or is dropped when the inventory is full.
                if (!actor.hasInfiniteMaterials()) {
                    if (cursor) {
                        actor.inventoryMenu.setCarried(returned);
                    } else if (!actor.getInventory().add(returned)) {
                        actor.drop(returned, false, Prediction.SERVER_ONLY);
                    }
                }
            } else {
                message(actor, "candle_hint");
                return false;
            }
        } else if (state.getBlock() instanceof CopperGolemStatueBlock && held.isEmpty()) {
            changed.set(DataComponents.BLOCK_STATE, changed.getOrDefault(
                            DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                    .with(CopperGolemStatueBlock.POSE, state.getValue(CopperGolemStatueBlock.POSE).getNextPose()));
        } else {
            message(actor, state.is(Blocks.CAKE) ? "cake_hint" : "empty_hand");
            return false;
        }
        HeadEquipment.set(target, changed);
        // Syncs the inventory menu to the actor's client, which covers a changed cursor stack or
        // own head slot.
        actor.inventoryMenu.broadcastChanges();
        return true;
    }

    /**
     * Starts an edit like the sign branch but returns the Open payload instead of sending it. The
     * expected stack is copied again so the payload does not share the snapshot kept in the Edit.
     */
    public static HeadCosmeticPayloads.Open openSign(ServerPlayer actor, LivingEntity target) {
        Edit edit = beginEdit(actor, target);
        return edit == null ? null : new HeadCosmeticPayloads.Open(edit.token,
                target.getUUID(), edit.front, edit.expected.copy());
    }

    /**
     * Stale edits are pruned first so they cannot block a new one. The actor's own earlier edit is
     * replaced by put, but an edit by another player on the same target refuses this one.
     */
    private static Edit beginEdit(ServerPlayer actor, LivingEntity target) {
        BlockState state = HeadCosmeticData.state(head(target));
        if (actor == target || !nearby(actor, target) || state == null || !(state.getBlock() instanceof SignBlock)) {
            return null;
        }
        EDITS.entrySet().removeIf(entry -> !valid(entry.getKey(), entry.getValue()));
        if (EDITS.entrySet().stream().anyMatch(entry -> entry.getKey() != actor
                && entry.getValue().target == target)) {
            return null;
        }
        // Finds the sign's front direction from the target's head yaw plus 180 plus the sign's
        // rotation. An actor in the half-space in front of it, including exactly on the plane (dot
        // 0), edits the front text.
        Vec3 front = Vec3.directionFromRotation(0.0F,
                target.getYHeadRot() + 180.0F + ((SignBlock) state.getBlock()).getYRotationDegrees(state));
        boolean side = actor.position().subtract(target.position()).dot(front) >= 0.0D;
        // The edit expires 20 × 120 = 2400 game ticks later, which is two minutes at 20 ticks per
        // second.
        Edit edit = new Edit(UUID.randomUUID(), target, head(target).copy(), side,
                target.level().getGameTime() + 20L * 120L);
        EDITS.put(actor, edit);
        return edit;
    }

    /**
     * Besides reach and expiry, the target's head must still match the snapshot by item, count and
     * components, so any change to the head cancels the edit.
     */
    private static boolean valid(ServerPlayer actor, Edit edit) {
        return actor != edit.target && nearby(actor, edit.target) && edit.target.level().getGameTime() <= edit.expires
                && ItemStack.matches(edit.expected, head(edit.target));
    }

    public static void write(ServerPlayer actor, HeadCosmeticPayloads.Write request) {
        Edit edit = EDITS.get(actor);
        // The request is ignored unless the token matches the stored edit, the edit is still
        // valid, and exactly four lines are sent.
        if (edit == null || !edit.token.equals(request.token()) || !valid(actor, edit)
                || request.lines().size() != 4) {
            return;
        }
        // Each line is cut to 384 characters before StringUtil.filterText strips disallowed
        // characters.
        var raw = request.lines().stream().map(line -> StringUtil.filterText(
                line.length() > 384 ? line.substring(0, 384) : line)).toList();
        // Filtering finishes asynchronously, so the result is applied back on the server thread.
        // The identity check ensures the same edit is still pending and still valid.
        actor.getTextFilter().processMessageBundle(raw).thenAccept(filtered -> actor.level().getServer().execute(() -> {
            if (EDITS.get(actor) != edit || !valid(actor, edit)) {
                return;
            }
            EDITS.remove(actor);
            ItemStack changed = head(edit.target).copy();
            DataComponentType<SignText> component = edit.front ? DataComponents.SIGN_TEXT_FRONT
                    : DataComponents.SIGN_TEXT_BACK;
            // Keeps the old color and glow, and stores the raw lines and the filtered lines as
            // separate message lists.
            SignText old = changed.getOrDefault(component, SignText.EMPTY);
            changed.set(component, new SignText(
                    filtered.stream().map(line -> Component.literal(line.raw())).toList(),
                    filtered.stream().map(line -> Component.literal(line.filteredOrEmpty())).toList(),
                    old.getColor(), old.hasGlowingText()));
            HeadEquipment.set(edit.target, changed);
        }));
    }

    /**
     * Shows the translated text for key "sanctuary.cosmetic.<key>" in the actor's overlay.
     */
    private static void message(ServerPlayer player, String key) {
        player.sendOverlayMessage(Component.translatable("sanctuary.cosmetic." + key));
    }

    /**
     * The token ties a Write to its Open; expected is the head snapshot that valid compares
     * against; front picks the sign side; expires is a game-time limit.
     */
    private record Edit(UUID token, LivingEntity target, ItemStack expected,
                        boolean front, long expires) {
    }
}
