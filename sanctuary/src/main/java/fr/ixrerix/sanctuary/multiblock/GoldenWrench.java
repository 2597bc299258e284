/*
 * Handles two wrench items on the server. Attacking a block with STEVE_WRENCH cycles which
 * block-state property, or the texture pseudo-property, is selected for that block type. change
 * then applies the selection: it cycles the property's value or turns the texture. For WRENCH,
 * change instead hands the block to WrenchRotation. Per-player state lives in two weak maps,
 * SELECTED and LAST_SELECTION, which are emptied on disconnect. allowed gates both paths, and
 * blocks belonging to an assembled multiblock are refused.
 */
package fr.ixrerix.sanctuary.multiblock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class GoldenWrench {
	/**
	 * Name of a pseudo-property that properties always appends after the real ones; choosing it
	 * turns the texture through WrenchTextures instead of changing the block state.
	 */
	public static final String TEXTURE = "sanctuary_texture";

	public static final class Tool extends Item {
		public Tool(Item.Properties properties) {
			super(properties);
		}

		/**
		 * Returning false keeps the held tool from breaking blocks, so a left-click acts only as
		 * wrench input.
		 */
		@Override
		public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity entity) {
			return false;
		}
	}

	/**
	 * For each player, the property name last chosen per block type, so each type remembers its
	 * own selection.
	 */
	private static final Map<ServerPlayer, Map<Block, String>> SELECTED = new WeakHashMap<>();
	/**
	 * Server tick of the player's last accepted selection, used to ignore selections less than 5
	 * ticks apart.
	 */
	private static final Map<ServerPlayer, Integer> LAST_SELECTION = new WeakHashMap<>();

	public static void register() {
		WrenchTextures.register();
		// Any result other than PASS ends normal attack handling, so a wrench never mines. On the
		// client no ServerPlayer exists, so it just returns SUCCESS with no effect.
		AttackBlockCallback.EVENT.register((player, level, hand, pos, face) -> {
			if (!isWrench(player.getItemInHand(hand))) return InteractionResult.PASS;
			if (player.isSpectator()) return InteractionResult.FAIL;
			if (player instanceof ServerPlayer serverPlayer) {
				if (!allowed(serverPlayer, pos, hand, face)) return InteractionResult.FAIL;
				// Only STEVE_WRENCH selects; WRENCH has no selection step, so a hint is shown
				// instead.
				if (serverPlayer.getItemInHand(hand).is(Multiblocks.STEVE_WRENCH)) select(serverPlayer, pos);
				else serverPlayer.sendSystemMessage(text("rotate_help"), true);
			}
			return InteractionResult.SUCCESS;
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			SELECTED.remove(handler.player);
			LAST_SELECTION.remove(handler.player);
		});
	}

	public static boolean isWrench(ItemStack stack) {
		return stack.is(Multiblocks.WRENCH) || stack.is(Multiblocks.STEVE_WRENCH);
	}

	/**
	 * Checks that the player is alive, not a spectator and may build. The chunk must be loaded,
	 * the block within reach and not world- or game-mode-restricted, and any container there must
	 * open for the player. Both the attack path and change call it.
	 */
	public static boolean allowed(ServerPlayer player, BlockPos pos, InteractionHand hand, Direction face) {
		ItemStack tool = player.getItemInHand(hand);
		if (!isWrench(tool)) return false;
		return player.isAlive() && !player.isSpectator() && player.getAbilities().mayBuild
			&& player.level().hasChunkAt(pos) && player.isWithinBlockInteractionRange(pos, 0.0)
			&& player.level().mayInteract(player, pos)
			&& player.mayUseItemAt(pos, face, player.getItemInHand(hand))
			&& !player.blockActionRestricted(player.level(), pos, player.gameMode.getGameModeForPlayer())
			&& (!(player.level().getBlockEntity(pos) instanceof BaseContainerBlockEntity container) || container.canOpen(player));
	}

	/**
	 * True for metatable parts, super piston pieces, or any position MultiblockData has recorded,
	 * so the wrench never edits their states.
	 */
	private static boolean assembled(ServerPlayer player, BlockPos pos, BlockState state) {
		return state.is(Metatable.BLOCK) || state.getBlock() instanceof SuperPistonBlocks.Base
			|| state.getBlock() instanceof SuperPistonBlocks.Part
			|| MultiblockData.get(player.level()).at(pos) != null;
	}

	/**
	 * Orders names by priority, then alphabetically, and appends TEXTURE last, so the list is
	 * never empty. For example, stairs (facing, half, shape, waterlogged) give facing, half,
	 * shape, waterlogged, TEXTURE.
	 */
	public static List<String> properties(BlockState state) {
		ArrayList<String> result = new ArrayList<>(
			state.getProperties().stream().map(Property::getName)
				.sorted(Comparator.comparingInt(GoldenWrench::priority).thenComparing(s -> s))
				.toList()
		);
		result.add(TEXTURE);
		return List.copyOf(result);
	}

	private static int priority(String name) {
		return switch (name) {
			case "facing", "axis", "rotation", "orientation" -> 0;
			case "half", "type", "shape" -> 1;
			default -> 2;
		};
	}

	/**
	 * Falls back to the first choice when nothing is stored or the stored name is not a property
	 * of this state.
	 */
	public static String selected(ServerPlayer player, BlockState state) {
		List<String> choices = properties(state);
		String value = SELECTED.getOrDefault(player, Map.of()).get(state.getBlock());
		return value != null && choices.contains(value) ? value : choices.getFirst();
	}

	private static void select(ServerPlayer player, BlockPos pos) {
		BlockState state = player.level().getBlockState(pos);
		if (state.isAir()) return;
		if (assembled(player, pos, state)) {
			player.sendSystemMessage(text("assembled"), true);
			return;
		}
		// Debounce: with last = 100, ticks 101 to 104 are ignored and tick 105 is accepted.
		// Rejected attempts don't refresh the timestamp.
		int tick = player.level().getServer().getTickCount();
		Integer last = LAST_SELECTION.get(player);
		if (last != null && tick - last < 5) return;
		LAST_SELECTION.put(player, tick);
		List<String> choices = properties(state);
		Map<Block, String> selected = SELECTED.computeIfAbsent(player, key -> new HashMap<>());
		String before = selected.get(state.getBlock());
		// A stored name missing from the list gives indexOf -1, so the selection restarts at index
		// 0.
		int previous = before == null ? -1 : choices.indexOf(before);
		// Steps forward, or backward while sneaking, and wraps. With 5 choices, sneaking at index
		// 0 gives floorMod(-1, 5) = 4, the TEXTURE entry.
		int next = previous < 0 ? 0 : Math.floorMod(previous + (player.isShiftKeyDown() ? -1 : 1), choices.size());
		String property = choices.get(next);
		selected.put(state.getBlock(), property);
		player.sendSystemMessage(text("selected", label(property), value(player, pos, state, property)), true);
	}

	public static void change(ServerPlayer player, BlockPos pos, InteractionHand hand, Direction face) {
		if (!allowed(player, pos, hand, face)) return;
		BlockState state = player.level().getBlockState(pos);
		if (state.isAir() || assembled(player, pos, state)) return;
		// WRENCH ignores selections; WrenchRotation.turn performs the rotation and returns the key
		// of the message to show.
		if (player.getItemInHand(hand).is(Multiblocks.WRENCH)) {
			player.sendSystemMessage(text(WrenchRotation.turn(player.level(), pos, player.isShiftKeyDown())), true);
			return;
		}
		String name = selected(player, state);
		// Stores the resolved name so a fallback choice becomes the player's explicit selection
		// for this block type.
		SELECTED.computeIfAbsent(player, key -> new HashMap<>()).put(state.getBlock(), name);
		if (name.equals(TEXTURE)) WrenchTextures.turn(player.level(), pos, player.isShiftKeyDown() ? -1 : 1);
		else {
			Property<? extends Comparable<?>> property = state.getBlock().getStateDefinition().getProperty(name);
			// UPDATE_NEIGHBORS is left out of the flags, so neighbouring blocks get no update from
			// this change.
			player.level().setBlock(pos, cycle(state, property, player.isShiftKeyDown()), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		}
		// Reads the state again so the message shows the value after the change.
		player.sendSystemMessage(text("changed", label(name), value(player, pos, player.level().getBlockState(pos), name)), true);
	}

	/**
	 * Moves one step through getPossibleValues order and wraps. With 4 values and the current one
	 * at index 3, going forward gives floorMod(4, 4) = 0.
	 */
	public static <T extends Comparable<T>> BlockState cycle(BlockState state, Property<T> property, boolean reverse) {
		ArrayList<T> values = new ArrayList<>(property.getPossibleValues());
		int index = values.indexOf(state.getValue(property));
		return state.setValue(property, values.get(Math.floorMod(index + (reverse ? -1 : 1), values.size())));
	}

	private static Object value(ServerPlayer player, BlockPos pos, BlockState state, String name) {
		// Texture rotation is stored in quarter turns: 3 becomes "270°".
		return name.equals(TEXTURE) ? WrenchTextures.rotation(player.level().getChunkAt(pos), pos) * 90 + "°"
			: propertyValue(state, state.getBlock().getStateDefinition().getProperty(name));
	}

	private static <T extends Comparable<T>> String propertyValue(BlockState state, Property<T> property) {
		return property.getName(state.getValue(property));
	}

	private static Component label(String name) {
		return name.equals(TEXTURE) ? text("texture") : Component.literal(name);
	}

	/**
	 * All wrench messages share the translation key prefix sanctuary.wrench.
	 */
	private static Component text(String name, Object... args) {
		return Component.translatable("sanctuary.wrench." + name, args);
	}

	private GoldenWrench() {}
}
