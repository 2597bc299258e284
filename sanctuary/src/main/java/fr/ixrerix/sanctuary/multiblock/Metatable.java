/*
 * Turns a flat 3×3 grid of crafting tables into a metatable whose nine blocks record their place
 * in PART. Using a wrench on a crafting table finds the single grid containing it, shows a
 * particle preview and stores a Preview. A second use within 200 ticks assembles the grid. Later,
 * wrenching or right-clicking a part sends an Open payload listing the player's known statues, and
 * sneak-wrenching turns the grid back into crafting tables. Scheduled ticks and the removal hook
 * dissolve a damaged grid, while the shared editing flag keeps this class's own block writes from
 * setting off another dissolve.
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

public final class Metatable {
	/**
	 * Index of a block within its grid: part = x + 3 * z, counted from the origin corner.
	 */
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
	public static final Block BLOCK = Registry.register(BuiltInRegistries.BLOCK, SanctuaryMod.id("metatable"), new TableBlock());

	/**
	 * A pending confirmation; until is the last game time at which a second use still confirms.
	 */
	private record Preview(ServerLevel level, BlockPos origin, long until) {}

	public record Open(BlockPos origin, List<String> statues)
		implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Open> TYPE = new CustomPacketPayload.Type<>(SanctuaryMod.id("metatable_open"));
		/**
		 * Strings are written with a 128-character limit, and reading rejects counts outside 0 to
		 * 4096 before allocating the list.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of((b, open) -> {
			b.writeBlockPos(open.origin);
			b.writeVarInt(open.statues.size());
			for (String id : open.statues) b.writeUtf(id, 128);
		}, b -> {
			BlockPos pos = b.readBlockPos();
			int n = b.readVarInt();
			if (n < 0 || n > 4096) throw new IllegalArgumentException("Statue catalogue size");
			ArrayList<String> ids = new ArrayList<>(n);
			for (int i = 0; i < n; i++) ids.add(b.readUtf(128));
			return new Open(pos, List.copyOf(ids));
		});
		@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/**
	 * True while this class rewrites a grid. The removal hook and dissolve check it, so replacing
	 * one part doesn't start another dissolve.
	 */
	private static boolean editing;
	private static final Map<ServerPlayer, Preview> previews = new WeakHashMap<>();

	public static void register() {
		PayloadTypeRegistry.clientboundPlay().register(Open.TYPE, Open.CODEC);
		ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> previews.remove(h.player));
	}

	public static BlockPos origin(BlockPos pos, BlockState state) {
		// Part 5 gives 5 % 3 = 2 and 5 / 3 = 1, so the origin is pos moved by (-2, 0, -1).
		int part = state.getValue(PART);
		return pos.offset(-(part % 3), 0, -(part / 3));
	}

	public static List<BlockPos> members(BlockPos origin) {
		ArrayList<BlockPos> result = new ArrayList<>(9);
		// z runs in the outer loop, so each list index equals the part number that position should
		// carry.
		for (int z = 0; z < 3; z++) for (int x = 0; x < 3; x++) result.add(origin.offset(x, 0, z));
		return result;
	}

	/**
	 * Returns -1 if any loaded member is wrong, 0 if every loaded member fits but some chunk is
	 * unloaded, and 1 if all nine are loaded and fit. When assembled is true, members must be
	 * metatable blocks with the matching PART; otherwise they must be crafting tables.
	 */
	public static int state(Level level, BlockPos origin, boolean assembled) {
		boolean missing = false;
		int part = 0;
		for (BlockPos pos : members(origin)) {
			if (!level.hasChunkAt(pos)) {
				missing = true;
				// part still advances for an unloaded member, keeping the later indices aligned.
				part++;
				continue;
			}
			BlockState blockState = level.getBlockState(pos);
			if (assembled ? (!blockState.is(BLOCK) || blockState.getValue(PART) != part)
				: !blockState.is(Blocks.CRAFTING_TABLE)) return -1;
			part++;
		}
		return missing ? 0 : 1;
	}

	/**
	 * Each of the nine positions must pass, checked as if a WRENCH were used on its top face.
	 */
	private static boolean allowed(ServerPlayer player, BlockPos origin) {
		return members(origin).stream().allMatch(q -> player.level().mayInteract(player, q)
			&& player.mayUseItemAt(q, Direction.UP, new ItemStack(Multiblocks.WRENCH)));
	}

	public static boolean assemble(ServerPlayer player, BlockPos origin) {
		// All nine crafting tables must be loaded (state 1), so a grid is never partly converted.
		if (player.isSpectator() || state(player.level(), origin, false) != 1 || !allowed(player, origin)) return false;
		editing = true;
		try {
			int part = 0;
			for (BlockPos q : members(origin)) player.level().setBlockAndUpdate(q, BLOCK.defaultBlockState().setValue(PART, part++));
		} finally {
			// finally clears the flag even if a block write throws, so later removals can still
			// dissolve grids.
			editing = false;
		}
		return true;
	}

	public static void dissolve(ServerLevel level, BlockPos origin) {
		// Replacing a part fires that part's removal hook, which calls dissolve again; this early
		// return stops the recursion.
		if (editing) return;
		editing = true;
		try {
			int part = 0;
			for (BlockPos q : members(origin)) {
				if (level.hasChunkAt(q)) {
					BlockState blockState = level.getBlockState(q);
					// Only blocks still carrying the matching part are reverted, so a neighbouring
					// grid's blocks are left alone.
					if (blockState.is(BLOCK) && blockState.getValue(PART) == part)
						level.setBlockAndUpdate(q, Blocks.CRAFTING_TABLE.defaultBlockState());
				}
				part++;
			}
		} finally {
			editing = false;
		}
	}

	public static void open(ServerPlayer player, BlockPos origin) {
		// canSend is false when the client has not registered the Open payload type, so the screen
		// could not open.
		if (state(player.level(), origin, true) != 1 || !allowed(player, origin)
			|| !ServerPlayNetworking.canSend(player, Open.TYPE)) {
			player.sendSystemMessage(Multiblocks.text("unavailable"), true);
			return;
		}
		ServerPlayNetworking.send(player, new Open(origin, StatueDiscoveries.known(player)));
	}

	/**
	 * Returns true when the use was handled here and false when other handling should proceed.
	 */
	public static boolean wrench(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.level();
		BlockState state = level.getBlockState(pos);
		if (state.is(BLOCK)) {
			BlockPos origin = origin(pos, state);
			if (state(level, origin, true) != 1 || !allowed(player, origin)) {
				player.sendSystemMessage(Multiblocks.text("unavailable"), true);
			} else if (player.isShiftKeyDown()) {
				dissolve(level, origin);
				player.sendSystemMessage(Multiblocks.text("separated"), true);
			} else {
				open(player, origin);
			}
			return true;
		}
		if (!state.is(Blocks.CRAFTING_TABLE) || player.isShiftKeyDown()) return false;
		ArrayList<BlockPos> candidates = new ArrayList<>();
		// The clicked table may be any of the nine parts, so each origin from pos - (2, 0, 2) to
		// pos is tested.
		for (int z = 0; z < 3; z++) for (int x = 0; x < 3; x++) {
			BlockPos candidate = pos.offset(-x, 0, -z);
			if (state(level, candidate, false) == 1) candidates.add(candidate);
		}
		if (candidates.isEmpty()) {
			previews.remove(player);
			return false;
		}
		// Overlapping complete grids, such as a 3×4 area of tables, give more than one origin and
		// can't be resolved.
		if (candidates.size() != 1) {
			previews.remove(player);
			player.sendSystemMessage(Multiblocks.text("ambiguous"), true);
			return true;
		}
		BlockPos origin = candidates.getFirst();
		// A use always consumes the old preview, so it confirms only if it matches this grid and
		// hasn't expired.
		Preview before = previews.remove(player);
		// A second use on the same grid while the preview is still valid confirms the assembly
		if (before != null && before.level == level && before.origin.equals(origin)
			&& before.until >= level.getGameTime()) {
			player.sendSystemMessage(Multiblocks.text(assemble(player, origin) ? "assembled" : "unavailable"), true);
			return true;
		}
		if (!allowed(player, origin)) return true;
		// The preview stays valid for 200 game ticks.
		previews.put(player, new Preview(level, origin, level.getGameTime() + 200L));
		for (BlockPos q : members(origin)) {
			// This overload of sendParticles shows the markers to this player only.
			level.sendParticles(player, ParticleTypes.END_ROD, false, false, q.getX() + 0.5,
				q.getY() + 1.05, q.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
		}
		// false sends this prompt to chat instead of the action bar.
		player.sendSystemMessage(Multiblocks.text("confirm", BLOCK.getName()), false);
		return true;
	}

	private Metatable() {}

	private static final class TableBlock extends Block {
		TableBlock() {
			// Copies the crafting table's properties but has no loot table and can't be moved by
			// pistons.
			super(BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).noLootTable()
				.pushReaction(PushReaction.IMMOVEABLE)
				.setId(ResourceKey.create(Registries.BLOCK, SanctuaryMod.id("metatable"))));
			// The default state is the centre part, 4.
			registerDefaultState(defaultBlockState().setValue(PART, 4));
		}
		@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(PART); }
		@Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
			if (player instanceof ServerPlayer serverPlayer && !serverPlayer.isSpectator())
				Metatable.open(serverPlayer, origin(pos, state));
			return InteractionResult.SUCCESS;
		}
		@Override protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
			return new ItemStack(Items.CRAFTING_TABLE);
		}
		/**
		 * Breaking a part drops a plain crafting table, and the removal hook dissolves the rest.
		 */
		@Override protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
			return List.of(new ItemStack(Items.CRAFTING_TABLE));
		}
		@Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
			// Starts the integrity check 20 ticks after placement, on the server only.
			if (!level.isClientSide()) level.scheduleTick(pos, this, 20);
		}
		@Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
			// A negative state means some loaded member no longer fits, so the survivors are
			// reverted.
			if (!editing && state(level, origin(pos, state), true) < 0) dissolve(level, origin(pos, state));
			// Reschedules only while the block is still a metatable part, so the checks stop once
			// it is gone.
			if (level.getBlockState(pos).is(this)) level.scheduleTick(pos, this, 20);
		}
		@Override protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
			if (!editing) dissolve(level, origin(pos, state));
		}
	}
}
