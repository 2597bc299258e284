package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.mixin.HeadBlockEntityAccess;
import fr.ixrerix.sanctuary.mixin.HeadJukeboxPositionAccess;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CopperGolemStatueBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Blocks worn on the head that keep working as real blocks: each wearer gets a session holding the
 * block state and block entity at the block position of its head. Level reads and writes at that
 * position are redirected to the session while it is in scope (see the HeadBlock* mixins).
 */
public final class HeadBlockService {
    /**
     * Weak keys let a session go once its wearer is no longer referenced elsewhere.
     */
    private static final Map<LivingEntity, Session> SESSIONS = new WeakHashMap<>();
    /** Menus opened through a worn block, so their packets run inside the block's session. */
    private static final Map<AbstractContainerMenu, Session> MENUS = new WeakHashMap<>();
    /**
     * Only scoped sets this, and it restores the outer value in finally, so nested scopes unwind
     * in order.
     */
    private static Session current;

    private HeadBlockService() {}

    public static final class Session {
        public final LivingEntity wearer;
        public BlockState state;
        public BlockEntity entity;
        /** While set, item entities spawned in scope go back to the wearer instead of the world. */
        public boolean returning;
        private final ServerLevel level;
        private ItemStack item;
        private BlockPos pos;
        private boolean powered;
        private int pulse;

        /**
         * Starts a session: the state comes from the item and the position from the wearer's head.
         * The block entity comes from kept data, or else from the item.
         */
        private Session(LivingEntity wearer, ServerLevel level, ItemStack item) {
            this.wearer = wearer;
            this.level = level;
            this.item = item;
            this.state = HeadCosmeticData.state(item);
            this.pos = head(wearer);
            if (state.getBlock() instanceof EntityBlock block) {
                // Saved block data (from the last session) wins over the item's own components.
                CompoundTag data = HeadEquipment.takeData(wearer);
                entity = data == null ? null : BlockEntity.loadStatic(pos, state, data, level.registryAccess());
                if (entity == null) {
                    entity = block.newBlockEntity(pos, state);
                    if (entity != null) entity.applyComponentsFromItemStack(item);
                }
                // The entity is tied to the wearer's level, since it is never placed in the world.
                if (entity != null) entity.setLevel(level);
            }
        }

        public ServerLevel level() { return level; }
        public BlockPos pos() { return pos; }
        public boolean contains(BlockPos at) { return pos.equals(at); }
        /**
         * Inside a session, every other position reads as air.
         */
        public BlockState stateAt(BlockPos at) { return contains(at) ? state : Blocks.AIR.defaultBlockState(); }
        /**
         * A pulse counts as power until it has counted down to 0.
         */
        public boolean powered() { return powered || pulse > 0; }

        /**
         * True if any of the six directions gives a signal above 0, evaluated inside this
         * session's scope.
         */
        public boolean emitsPower() {
            if (!state.isSignalSource()) return false;
            for (Direction direction : Direction.values()) {
                if (scoped(this, () -> state.getSignal(level, pos, direction)) > 0) return true;
            }
            return false;
        }

        /** A block write at the session position: air removes the worn block, anything else replaces its state. */
        public boolean change(BlockState next) {
            // Writing air takes the item off the head and ends the session. Both branches report
            // the write as done.
            if (next.isAir()) {
                HeadEquipment.replace(wearer, item, ItemStack.EMPTY);
                close(this);
                return true;
            }
            state = next;
            return true;
        }

        public void event(int type, int data) {
            scoped(this, () -> state.triggerEvent(level, pos, type, data));
        }

        /** Still worn by a live wearer in this level, and the viewer is the wearer or close to the head. */
        public boolean valid(LivingEntity viewer) {
            // 64.0 is a squared distance, so viewers must be within 8 blocks of the head block's
            // centre.
            return SESSIONS.get(wearer) == this && wearer.isAlive() && !wearer.isRemoved()
                    && wearer.level() == level && HeadEquipment.get(wearer) == item
                    && viewer != null && viewer.isAlive() && viewer.level() == level
                    && (viewer == wearer || viewer.position().distanceToSqr(Vec3.atCenterOf(pos)) <= 64.0);
        }

        /** Writes the live block state back into the worn item, so it shows and survives unworn. */
        public void flushItem() {
            // A closed session never writes to the head.
            if (SESSIONS.get(wearer) != this) return;
            ItemStack next = encode(item, state);
            // Replacing only on a real change keeps the worn stack instance stable. session() and
            // valid() compare that instance by identity.
            if (ItemStack.isSameItemSameComponents(next, item)) return;
            // item is updated right after the replace, so it keeps matching what HeadEquipment.get
            // returns.
            HeadEquipment.replace(wearer, item, next);
            item = next;
        }

        /** Follows the wearer's head, reads redstone at the head and runs the block entity's ticker. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void tick() {
            // Suspending keeps the block data with the wearer, so the block resumes when it is
            // valid again.
            if (!valid(wearer)) { suspend(wearer); return; }
            BlockPos next = head(wearer);
            if (!next.equals(pos)) {
                pos = next;
                // The position is pushed into the block entity and the jukebox song player, so
                // they act at the new head position.
                if (entity != null) ((HeadBlockEntityAccess) entity).sanctuary$position(pos);
                if (entity instanceof JukeboxBlockEntity jukebox)
                    ((HeadJukeboxPositionAccess) jukebox.getSongPlayer()).sanctuary$position(pos);
            }
            // The tick a pulse runs out, the block is told again so it sees the pulse end.
            boolean ended = pulse > 0 && --pulse == 0;
            boolean signal = level.hasNeighborSignal(pos);
            // powered keeps the raw neighbour signal; the pulse counts only through powered().
            if (signal != powered || ended) { powered = signal; neighborChanged(); }
            if (entity != null && state.getBlock() instanceof EntityBlock block) {
                BlockEntityTicker ticker = block.getTicker(level, state, entity.getType());
                if (ticker != null) scoped(this, () -> { ticker.tick(level, pos, state, entity); return null; });
            }
            // Listeners and redstone are updated after the move, so they follow this tick's
            // position.
            HeadBlockListeners.update(this);
            HeadRedstoneService.update(this);
            // Flushing last lets state changes made by the ticker reach the item in the same tick.
            flushItem();
        }

        private void neighborChanged() {
            // The neighbour change is reported as coming from a redstone block, with no
            // orientation.
            scoped(this, () -> { state.handleNeighborChanged(level, pos, Blocks.REDSTONE_BLOCK, null, false); return null; });
        }
    }

    /**
     * Hooks the per-tick update, suspension on disconnect, and cleanup on server stop.
     */
    public static void register() {
        HeadBlockEditor.register();
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                Session s = session(player);
                // Only online players are ticked by this loop.
                if (s != null) s.tick();
            }
        });
        // Leaving keeps the block data with the player, so the block resumes on return.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> suspend(handler.player));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // The values are copied because close removes entries from SESSIONS during the loop.
            for (Session s : new ArrayList<>(SESSIONS.values())) if (s.level.getServer() == server) close(s);
            MENUS.values().removeIf(s -> s.level.getServer() == server);
            HeadRedstoneService.clear(server);
        });
    }

    /** The innermost session in scope, or null. */
    public static Session current() { return current; }

    public static Session at(Level level, BlockPos pos) {
        // Returns a session only while one is in scope and the position matches its level and head
        // position.
        return current != null && current.level == level && current.contains(pos) ? current : null;
    }

    /** The live session of a wearer, started when it wears a handled block. */
    public static Session session(LivingEntity wearer) {
        // Client-side entities never get a session.
        if (!(wearer.level() instanceof ServerLevel level)) return null;
        ItemStack worn = HeadEquipment.get(wearer);
        Session s = SESSIONS.get(wearer);
        // Another stack on the head (written without release, as when loading) drops the old
        // session; the same block in another level resumes from its kept data.
        if (s != null && s.item != worn) { close(s); s = null; }
        if (s != null && s.level != level) { suspend(wearer); s = null; }
        // New sessions start only for live, present wearers of a handled block.
        if (s == null && wearer.isAlive() && !wearer.isRemoved() && handles(worn)) {
            s = new Session(wearer, level, worn);
            SESSIONS.put(wearer, s);
        }
        return s;
    }

    /** The session of the worn bed the entity sleeps in. */
    public static Session sleeping(LivingEntity sleeper) {
        Optional<BlockPos> bed = sleeper.getSleepingPos();
        if (bed.isEmpty()) return null;
        // Linear scan: the first worn bed at the sleeping position in the same level wins.
        for (Session s : SESSIONS.values())
            if (s.level == sleeper.level() && s.contains(bed.get()) && s.state.getBlock() instanceof BedBlock) return s;
        return null;
    }

    /**
     * A null session runs the action unscoped. finally restores the outer session even if the
     * action throws.
     */
    public static <T> T scoped(Session s, Supplier<T> action) {
        if (s == null) return action.get();
        Session outer = current;
        current = s;
        try {
            return action.get();
        } finally {
            current = outer;
        }
    }

    /** Menus created at a session position evaluate inside the session. */
    public static ContainerLevelAccess access(Session s) {
        return new ContainerLevelAccess() {
            @Override
            public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> function) {
                // A null result from the function becomes an empty Optional.
                return Optional.ofNullable(scoped(s, () -> function.apply(s.level, s.pos)));
            }
        };
    }

    public static void inMenu(AbstractContainerMenu menu, Runnable action) {
        // Menus not opened through a worn block run unscoped.
        scoped(MENUS.get(menu), () -> { action.run(); return null; });
    }

    public static boolean validMenu(AbstractContainerMenu menu, Player player, BooleanSupplier original) {
        Session s = MENUS.get(menu);
        // Menus from a worn block use the session's own check (still worn, viewer within 8 blocks)
        // instead of the menu's check.
        return s == null ? original.getAsBoolean() : s.valid(player);
    }

    /** Blocks that run as live blocks on the head; signs, skulls and statues keep their own handling. */
    public static boolean handles(ItemStack stack) {
        BlockState state = HeadCosmeticData.state(stack);
        // The exclusions come first, so a sign or skull that is also an entity block is still not
        // handled.
        if (state == null || state.getBlock() instanceof SignBlock || state.getBlock() instanceof AbstractSkullBlock
                || state.getBlock() instanceof CopperGolemStatueBlock) return false;
        return state.getBlock() instanceof EntityBlock || state.is(Blocks.CAKE) || state.isSignalSource()
                || state.getBlock() instanceof NoteBlock || state.getBlock() instanceof AbstractCauldronBlock
                || state.getBlock() instanceof FlowerPotBlock;
    }

    public static BlockState state(LivingEntity wearer, ItemStack stack) {
        Session s = SESSIONS.get(wearer);
        // A stack that is not the session's own instance reads its encoded state.
        return s != null && s.item == stack ? s.state : HeadCosmeticData.state(stack);
    }

    public static ItemStack appearance(LivingEntity wearer, ItemStack stack) {
        Session s = SESSIONS.get(wearer);
        return s != null && s.item == stack ? encode(stack, s.state) : stack;
    }

    /** An actor uses the block worn by the wearer, as a right click on that block would. */
    public static boolean use(ServerPlayer actor, LivingEntity wearer, boolean cursor) {
        Session s = session(wearer);
        if (s == null || !s.valid(actor)) return false;
        // Technical block entities open the editor instead of being used.
        if (HeadBlockEditor.technical(s.entity)) return HeadBlockEditor.open(actor, s);
        ItemStack held = cursor ? actor.inventoryMenu.getCarried() : actor.getMainHandItem();
        BlockHitResult hit = HeadBlockHit.create(s, actor, held, cursor);
        AbstractContainerMenu before = actor.containerMenu;
        InteractionResult result = scoped(s, () -> {
            // An empty hand skips useItemOn; both paths fall through to useWithoutItem on a
            // TryEmptyHandInteraction.
            InteractionResult r = held.isEmpty() ? InteractionResult.TRY_WITH_EMPTY_HAND
                    : s.state.useItemOn(held, s.level, actor, InteractionHand.MAIN_HAND, hit);
            return r instanceof InteractionResult.TryEmptyHandInteraction ? s.state.useWithoutItem(s.level, actor, hit) : r;
        });
        // A menu opened during the use is bound to the session, so its packets and validity go
        // through it.
        if (actor.containerMenu != before) MENUS.put(actor.containerMenu, s);
        s.flushItem();
        // Sends the inventory menu's changes out right away, since the held or carried stack may
        // have changed.
        actor.inventoryMenu.broadcastChanges();
        return result.consumesAction();
    }

    /** The worn block is taken off: its contents go back to the wearer and the session ends. */
    public static void release(LivingEntity wearer) {
        Session s = SESSIONS.get(wearer);
        if (s == null) return;
        if (s.entity != null) {
            // preRemoveSideEffects runs with returning set, so items it spawns go back to the
            // wearer. finally always clears the flag.
            s.returning = true;
            try {
                scoped(s, () -> { s.entity.preRemoveSideEffects(s.pos, s.state); return null; });
            } finally {
                s.returning = false;
            }
        }
        close(s);
    }

    /** Ends the session but keeps its block data with the wearer, to resume later. */
    public static void suspend(LivingEntity wearer) {
        Session s = SESSIONS.get(wearer);
        if (s == null) return;
        // The data is saved before close, while SESSIONS still maps the wearer to this session.
        CompoundTag data = save(wearer);
        if (data != null) HeadEquipment.retainData(wearer, data);
        close(s);
    }

    public static CompoundTag save(LivingEntity wearer) {
        Session s = SESSIONS.get(wearer);
        return s == null || s.entity == null ? null : s.entity.saveWithFullMetadata(s.level.registryAccess());
    }

    /** A short redstone pulse into the worn block. */
    public static void pulse(LivingEntity wearer) {
        Session s = session(wearer);
        if (s == null) return;
        // Lasts 4 ticks. tick() counts it down and calls the block again on the tick it ends.
        s.pulse = 4;
        s.neighborChanged();
    }

    private static void close(Session s) {
        // Removes the entry only if it still maps to this session, so closing an old session
        // leaves a newer one in place.
        SESSIONS.remove(s.wearer, s);
        // Sessions are matched by identity.
        MENUS.values().removeIf(m -> m == s);
        HeadBlockListeners.remove(s);
        HeadRedstoneService.remove(s);
    }

    private static BlockPos head(LivingEntity wearer) {
        // 0.25 above the eyes, for example eye y 65.62 becomes 65.87, which is block y 65.
        return BlockPos.containing(wearer.getEyePosition().add(0, 0.25, 0));
    }

    /** The stack carrying a state: the block as a variant id and its properties. */
    private static ItemStack encode(ItemStack stack, BlockState state) {
        // Works on a copy. A non-block item comes back as a plain copy with no encoding.
        ItemStack next = stack.copy();
        if (!(stack.getItem() instanceof BlockItem item)) return next;
        // The block id is stored only when the state's block differs from the item's own block.
        // Otherwise the key is removed.
        if (state.getBlock() != item.getBlock()) CustomData.update(DataComponents.CUSTOM_DATA, next, tag ->
                tag.putString("sanctuary:head_block_state", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()));
        else CustomData.update(DataComponents.CUSTOM_DATA, next, tag -> tag.remove("sanctuary:head_block_state"));
        BlockItemStateProperties properties = BlockItemStateProperties.EMPTY;
        for (Property<?> property : state.getProperties()) properties = with(properties, state, property);
        // A state with no properties leaves any BLOCK_STATE already on the copy unchanged.
        if (!properties.isEmpty()) next.set(DataComponents.BLOCK_STATE, properties);
        return next;
    }

    /**
     * Binds the property's value type, so getValue and with type-check together.
     */
    private static <T extends Comparable<T>> BlockItemStateProperties with(BlockItemStateProperties properties,
            BlockState state, Property<T> property) {
        return properties.with(property, state.getValue(property));
    }
}
