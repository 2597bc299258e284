/*
 * Turns a 3×3 grid of crafting tables into one multiblock table whose nine blocks each store their
 * index in PART, and turns it back again. A wrench click on a crafting table finds the single
 * complete grid that contains it and shows a particle preview. A second click on the same grid
 * within 200 game ticks assembles it. A wrench click on an assembled block opens the client screen
 * through the Open payload, or dissolves the table while the player sneaks. The static editing
 * flag keeps the dissolve triggered by removals and ticks from re-entering while assemble or
 * dissolve rewrite blocks. Every table block re-checks its grid every 20 ticks.
 */
package fr.ixrerix.sanctuary.multiblock;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.plans.StatueDiscoveries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;

/** Table 3×3 assemblée à partir de neuf établis ; chaque bloc retient sa place dans PART. */
public final class Metatable {
    /**
     * Index of the member in its grid, equal to x + 3·z from the origin (the corner with the
     * lowest x and z), so 0 is that corner and 8 the opposite one.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);

    public static final Block BLOCK = Registry.register(BuiltInRegistries.BLOCK, SanctuaryMod.id("metatable"), new TableBlock());

    /**
     * Carries the grid origin and the player's known statue ids to the client.
     */
    public record Open(BlockPos origin, List<String> statues) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(SanctuaryMod.id("metatable_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of(
                (buf, open) -> {
                    buf.writeBlockPos(open.origin);
                    // The count is written as a var int, then each id capped at 128 characters,
                    // matching the reader below.
                    buf.writeVarInt(open.statues.size());
                    for (String id : open.statues) buf.writeUtf(id, 128);
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    int n = buf.readVarInt();
                    // The count is checked against 0..4096 before it is used as the list capacity.
                    if (n < 0 || n > 4096) {
                        throw new IllegalArgumentException("Statue catalogue size");
                    }
                    ArrayList<String> ids = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) ids.add(buf.readUtf(128));
                    // List.copyOf leaves the record holding an unmodifiable list.
                    return new Open(pos, List.copyOf(ids));
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * True while assemble or dissolve are writing the nine blocks; removal callbacks and ticks
     * test it so the block swaps these writes cause do not start another dissolve.
     */
    private static boolean editing;
    /**
     * until is the last game time at which a second wrench click still confirms the preview.
     */
    private record Preview(ServerLevel level, BlockPos origin, long until) {}
    /**
     * At most one pending preview per player; weak keys let dropped player objects go, and
     * disconnect removes the entry explicitly.
     */
    private static final Map<ServerPlayer, Preview> previews = new WeakHashMap<>();

    public static void register() {
        // The Open type must be registered here before any Open can be sent.
        PayloadTypeRegistry.clientboundPlay().register(Open.TYPE, Open.CODEC);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> previews.remove(handler.player));
    }

    /**
     * Reverses the PART layout: for part 5 the offset is -(5 % 3) = -2 in x and -(5 / 3) = -1 in
     * z.
     */
    public static BlockPos origin(BlockPos p, BlockState s) {
        int part = s.getValue(PART);
        return p.offset(-(part % 3), 0, -(part / 3));
    }

    /**
     * z is the outer loop and x the inner one, so list index i is the position whose PART is i;
     * state, assemble and dissolve all rely on this order.
     */
    public static List<BlockPos> members(BlockPos origin) {
        ArrayList<BlockPos> result = new ArrayList<>(9);
        for (int z = 0; z < 3; z++)
            for (int x = 0; x < 3; x++) result.add(origin.offset(x, 0, z));
        return result;
    }

    /** 1 structure entière et chunks chargés, 0 chunk non chargé sans conflit, -1 conflit. */
    public static int state(Level level, BlockPos origin, boolean assembled) {
        // With assembled set, each loaded member must be a table block whose PART equals its
        // index; otherwise each must be a crafting table. Any loaded mismatch returns -1 at once,
        // even when other members are unloaded.
        boolean missing = false;
        int part = 0;
        for (BlockPos p : members(origin)) {
            if (!level.hasChunkAt(p)) {
                missing = true;
                // An unloaded member still advances part, so the indices of later members stay
                // aligned.
                part++;
                continue;
            }
            BlockState s = level.getBlockState(p);
            if (assembled ? !s.is(BLOCK) || s.getValue(PART) != part : !s.is(Blocks.CRAFTING_TABLE)) return -1;
            part++;
        }
        return missing ? 0 : 1;
    }

    /**
     * The player must be allowed to interact and to use the wrench at all nine positions; one
     * refused block refuses the whole grid.
     */
    private static boolean allowed(ServerPlayer p, BlockPos origin) {
        return members(origin).stream().allMatch(q -> p.level().mayInteract(p, q) && p.mayUseItemAt(q, Direction.UP, new ItemStack(Multiblocks.WRENCH)));
    }

    public static boolean assemble(ServerPlayer p, BlockPos origin) {
        // Assembly needs all nine members loaded and still crafting tables, so a grid that is only
        // partly loaded is refused.
        if (p.isSpectator() || state(p.level(), origin, false) != 1 || !allowed(p, origin)) return false;
        editing = true;
        try {
            int part = 0;
            // part++ gives 0..8 in members order, the same layout that origin() reverses.
            for (BlockPos q : members(origin)) p.level().setBlockAndUpdate(q, BLOCK.defaultBlockState().setValue(PART, part++));
        } finally { editing = false; }
        return true;
    }

    public static void dissolve(ServerLevel level, BlockPos origin) {
        // dissolve's own writes remove table blocks, which calls affectNeighborsAfterRemoval and
        // dissolve again; this early return stops that recursion.
        if (editing) return;
        editing = true;
        try {
            int part = 0;
            for (BlockPos q : members(origin)) {
                // Only loaded members that still hold a table block with the expected PART are
                // reverted. Members in unloaded chunks are left alone, and so are members
                // belonging to a different grid.
                if (level.hasChunkAt(q)) {
                    BlockState s = level.getBlockState(q);
                    if (s.is(BLOCK) && s.getValue(PART) == part) level.setBlockAndUpdate(q, Blocks.CRAFTING_TABLE.defaultBlockState());
                }
                part++;
            }
        } finally { editing = false; }
    }

    public static void open(ServerPlayer p, BlockPos origin) {
        // Opening needs the whole structure loaded and intact, permission on all nine blocks, and
        // a client that registered the Open channel. Otherwise the player gets an action-bar
        // notice.
        if (state(p.level(), origin, true) != 1 || !allowed(p, origin) || !ServerPlayNetworking.canSend(p, Open.TYPE)) {
            p.sendSystemMessage(Multiblocks.text("unavailable"), true);
        } else ServerPlayNetworking.send(p, new Open(origin, StatueDiscoveries.known(p)));
    }

    /** Clé sur la table assemblée : ouvre, ou sépare en s’accroupissant ; sur un établi : aperçu, puis assemblage au second clic. */
    public static boolean wrench(ServerPlayer p, BlockPos pos) {
        // The clicked table may be any member, so its origin comes from its own PART before the
        // checks run.
        ServerLevel level = p.level();
        BlockState s = level.getBlockState(pos);
        if (s.is(BLOCK)) {
            BlockPos origin = origin(pos, s);
            if (state(level, origin, true) != 1 || !allowed(p, origin)) {
                p.sendSystemMessage(Multiblocks.text("unavailable"), true);
            } else if (p.isShiftKeyDown()) {
                dissolve(level, origin);
                p.sendSystemMessage(Multiblocks.text("separated"), true);
            } else open(p, origin);
            return true;
        }
        // Returns false only when the block is neither a table block nor a crafting table; every
        // other path returns true.
        if (!s.is(Blocks.CRAFTING_TABLE)) return false;
        ArrayList<BlockPos> candidates = new ArrayList<>();
        // The clicked table may sit at any of the nine places, so origins from pos-(2,0,2) up to
        // pos are all tried. In a wider field of crafting tables several can be complete, which
        // gives "ambiguous".
        for (int z = 0; z < 3; z++)
            for (int x = 0; x < 3; x++) {
                BlockPos o = pos.offset(-x, 0, -z);
                if (state(level, o, false) == 1) candidates.add(o);
            }
        // Any failure also clears a pending preview, so a later click cannot confirm a stale one.
        if (candidates.size() != 1) {
            previews.remove(p);
            p.sendSystemMessage(Multiblocks.text(candidates.isEmpty() ? "incomplete" : "ambiguous"), true);
            return true;
        }
        BlockPos origin = candidates.getFirst();
        // The preview is removed before it is compared, so each click uses it up whether or not it
        // confirms.
        Preview before = previews.remove(p);
        // Confirms only in the same level, for the same origin, and at or before until; assemble
        // still re-checks the blocks and the permissions.
        if (before != null && before.level == level && before.origin.equals(origin) && before.until >= level.getGameTime()) {
            p.sendSystemMessage(Multiblocks.text(assemble(p, origin) ? "assembled" : "unavailable"), true);
            return true;
        }
        // A player without permission gets no preview and no message.
        if (!allowed(p, origin)) return true;
        // The window is 200 ticks: a first click at game time 1000 accepts a confirmation up to
        // time 1200.
        previews.put(p, new Preview(level, origin, level.getGameTime() + 200));
        for (BlockPos q : members(origin))
            level.sendParticles(p, ParticleTypes.END_ROD, false, false, q.getX() + 0.5, q.getY() + 1.05, q.getZ() + 0.5, 1, 0, 0, 0, 0);
        p.sendSystemMessage(Multiblocks.text("confirm", BLOCK.getName()), false);
        return true;
    }

    private Metatable() {}

    /**
     * A copy of the crafting table's properties without a loot table, and pistons cannot move it.
     */
    private static final class TableBlock extends Block {
        TableBlock() {
            super(BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).noLootTable()
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .setId(ResourceKey.create(Registries.BLOCK, SanctuaryMod.id("metatable"))));
            // assemble always sets PART explicitly, so this default only matters when the block is
            // placed another way.
            registerDefaultState(defaultBlockState().setValue(PART, 4));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(PART);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // A plain click on any member opens the table from the computed origin. SUCCESS is
            // returned on both sides and for spectators too.
            if (player instanceof ServerPlayer sp && !sp.isSpectator()) open(sp, origin(pos, state));
            return InteractionResult.SUCCESS;
        }

        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean data) {
            return new ItemStack(Items.CRAFTING_TABLE);
        }

        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
            // Because the loot table is disabled, this override is what gives back one crafting
            // table per broken member.
            return List.of(new ItemStack(Items.CRAFTING_TABLE));
        }

        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
            // Only the server schedules the first check, 20 ticks after placement.
            if (!level.isClientSide()) level.scheduleTick(pos, this, 20);
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Only a loaded conflict (-1) dissolves the grid; unloaded members (0) are tolerated.
            // The check then reschedules while the position still holds this block, so a reverted
            // member stops ticking.
            if (!editing && state(level, origin(pos, state), true) < 0) dissolve(level, origin(pos, state));
            if (level.getBlockState(pos).is(this)) level.scheduleTick(pos, this, 20);
        }

        @Override
        protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
            // Removing one member reverts the rest that still match, except while assemble or
            // dissolve are writing.
            if (!editing) dissolve(level, origin(pos, state));
        }
    }
}
