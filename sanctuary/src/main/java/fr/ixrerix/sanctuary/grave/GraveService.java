/*
 * Turns a player's death into a grave: a marked player-head item whose container component holds
 * the dropped stacks, placed as a skull block near the death or left as a floating item. begin
 * stores a layout and memory in DEATH, collect routes drops into that layout while the record
 * exists, and finish removes it, builds the heads and places them. GROUND keeps each player's last
 * safe standing spot, refreshed every 20 ticks, as a fallback position. OPEN shares one
 * GraveContainer per placed skull among viewers. Opening a skull or a held head builds
 * GraveInventoryMenu when the head has a readable layout, otherwise GraveMenu.
 */
package fr.ixrerix.sanctuary.grave;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;
import fr.ixrerix.sanctuary.progression.ProgressEffects;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

public final class GraveService {

	/**
	 * GraveMenu serves heads without a layout that GraveLayout.read can find; INVENTORY_MENU
	 * serves heads that have one.
	 */
	public static final MenuType<GraveMenu> MENU = Registry.register(
		BuiltInRegistries.MENU,
		SanctuaryMod.id("grave"),
		new MenuType<>(GraveMenu::new, FeatureFlags.VANILLA_SET)
	);
	public static final MenuType<GraveInventoryMenu> INVENTORY_MENU = Registry.register(
		BuiltInRegistries.MENU,
		SanctuaryMod.id("grave_inventory"),
		new MenuType<>(GraveInventoryMenu::new, FeatureFlags.VANILLA_SET)
	);
	/**
	 * Key of the compound inside CUSTOM_DATA; the head is a grave only when that compound's schema
	 * is 1.
	 */
	public static final String MARKER = "sanctuary:grave";

	/**
	 * Weak keys let entries go once a player object is no longer referenced elsewhere; an entry
	 * lives from begin until finish removes it.
	 */
	private static final Map<ServerPlayer, Death> DEATH = new WeakHashMap<>();
	private static final Map<ServerPlayer, GlobalPos> GROUND = new WeakHashMap<>();
	/**
	 * One container per skull, so two players viewing the same grave edit the same contents.
	 */
	private static final Map<SkullBlockEntity, GraveContainer> OPEN = new WeakHashMap<>();

	private GraveService() {
	}

	public static boolean isGrave(ItemStack stack) {
		return stack.is(Items.PLAYER_HEAD) && marked(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY));
	}

	public static boolean isGrave(BlockEntity entity) {
		return entity instanceof SkullBlockEntity && marked(entity.components().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY));
	}

	private static boolean marked(CustomData data) {
		// A missing marker compound or a missing schema reads as 0 and gives false.
		return data.copyTag().getCompound(MARKER).map(tag -> tag.getIntOr("schema", 0) == 1).orElse(false);
	}

	public static Component label(String path, Object... args) {
		return Component.translatable("sanctuary.grave." + path, args);
	}

	public static void begin(ServerPlayer player) {
		begin(player, player.damageSources().generic());
	}

	/** Starts recording a death: captures the inventory layout and the death memory, then closes any open container. */
	public static void begin(ServerPlayer player, DamageSource source) {
		// The containsKey check makes a second begin before finish a no-op, so the first capture
		// is kept.
		if (ProgressEffects.get(player) == null || player.isSpectator() || player.level().getGameRules().get(GameRules.KEEP_INVENTORY) || DEATH.containsKey(player)) {
			return;
		}
		DEATH.put(player, new Death(GraveLayout.capture(player), GraveMemory.capture(player, source)));
		HeadBlockService.release(player);
		// Read before closeContainer, which resets containerMenu to the inventory menu and would
		// hide whether another menu was open.
		var container = player.containerMenu != player.inventoryMenu;
		player.closeContainer();
		if (container) {
			player.inventoryMenu.removed(player);
		}
	}

	/** While a death is being recorded, dropped stacks go to the grave layout; stacks that must not drop are skipped. */
	public static boolean collect(ServerPlayer player, ItemStack stack) {
		var death = DEATH.get(player);
		if (death == null) {
			return false;
		}
		// Empty stacks and stacks with the prevent-equipment-drop effect are consumed without
		// being stored.
		if (!stack.isEmpty() && !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) {
			death.layout().collect(stack);
		}
		// True means a death is being recorded and the caller should treat the stack as handled;
		// false lets it drop normally.
		return true;
	}

	public static void finish(ServerPlayer player) {
		var death = DEATH.remove(player);
		if (death == null) {
			return;
		}
		// The marker written by head is read back, the layout info added, and the tag stored
		// again, so only this first head carries the layout; orElseThrow cannot fail because head
		// always writes the marker.
		var head = head(player, death.layout().items(), death.memory());
		var tag = head.get(DataComponents.CUSTOM_DATA).copyTag();
		var marker = tag.getCompound(MARKER).orElseThrow();
		death.layout().info.write(marker);
		tag.put(MARKER, marker);
		head.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		place(player, head);
		var excess = death.layout().excess();
		// Overflow goes into extra heads of at most 108 stacks each: 250 excess stacks give heads
		// of 108, 108 and 34, and none when the list is empty.
		for (var i = 0; i < excess.size(); i += 108) {
			place(player, head(player, excess.subList(i, Math.min(excess.size(), i + 108)), death.memory()));
		}
	}

	public static ItemStack head(ServerPlayer player, List<ItemStack> items) {
		return head(player, items, GraveMemory.capture(player, player.damageSources().generic()));
	}

	/**
	 * Each head gets a fresh random id and a max stack size of 1, so two graves never stack or
	 * share an identity.
	 */
	private static ItemStack head(ServerPlayer player, List<ItemStack> items, GraveMemory memory) {
		var head = new ItemStack(Items.PLAYER_HEAD);
		head.set(DataComponents.MAX_STACK_SIZE, 1);
		head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(player.getGameProfile()));
		head.set(DataComponents.CUSTOM_NAME, label("numbered_name", memory.name(), Integer.toString(memory.deathNumber())));
		var marker = new CompoundTag();
		marker.putInt("schema", 1);
		marker.putString("id", UUID.randomUUID().toString());
		marker.putString("owner", player.getUUID().toString());
		memory.write(marker);
		head.set(DataComponents.LORE, memory.lore());
		var tag = new CompoundTag();
		tag.put(MARKER, marker);
		head.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		head.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
		return head;
	}

	/** Rebuilds the head item from the placed skull's components. */
	public static ItemStack head(SkullBlockEntity skull) {
		var stack = new ItemStack(Items.PLAYER_HEAD);
		stack.applyComponents(skull.collectComponents());
		stack.set(DataComponents.MAX_STACK_SIZE, 1);
		return stack;
	}

	public static boolean safe(ServerLevel level, BlockPos pos) {
		// A spot needs a loaded chunk, a position inside the border, a Y strictly between the
		// level's min and max, and air in the block itself.
		if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos) || pos.getY() <= level.getMinY() || pos.getY() >= level.getMaxY() || !level.getBlockState(pos).isAir()) {
			return false;
		}
		var below = level.getBlockState(pos.below());
		// The block below must be free of fluid, sturdy on top and not one of the listed contact
		// hazards.
		return below.getFluidState().isEmpty() && below.isFaceSturdy(level, pos.below(), Direction.UP)
			&& !below.is(Blocks.MAGMA_BLOCK)
			&& !below.is(Blocks.CAMPFIRE) && !below.is(Blocks.SOUL_CAMPFIRE)
			&& !below.is(Blocks.CACTUS);
	}

	/** Nearest air block above a sturdy surface and outside fluids/contact hazards; Y varies as well. */
	public static BlockPos findSafe(ServerLevel level, BlockPos center) {
		if (safe(level, center)) {
			return center.immutable();
		}
		BlockPos best = null;
		var bestScore = Double.MAX_VALUE;
		// Searches a 25×25×25 cube around the clamped Y, skipping columns in unloaded chunks; the
		// score is squared distance and the strict less-than keeps the first of equal scores, so
		// (3,0,4) with 25 beats (0,6,0) with 36. Returns null when nothing qualifies.
		var sourceY = Math.clamp(center.getY(), level.getMinY() + 1, level.getMaxY() - 1);
		for (var x = -12; x <= 12; x++) {
			for (var z = -12; z <= 12; z++) {
				var column = new BlockPos(center.getX() + x, sourceY, center.getZ() + z);
				if (!level.hasChunkAt(column)) {
					continue;
				}
				for (var y = -12; y <= 12; y++) {
					var candidate = column.offset(0, y, 0);
					double score = x * x + z * z + y * y;
					if (score < bestScore && safe(level, candidate)) {
						best = candidate;
						bestScore = score;
						if (score == 0.0) {
							return best;
						}
					}
				}
			}
		}
		return best;
	}

	public static void place(ServerPlayer player, ItemStack head) {
		var level = player.level();
		var pos = findSafe(level, player.blockPosition());
		// The last safe ground spot is only tried when it lies in the player's current dimension.
		if (pos == null && GROUND.containsKey(player) && GROUND.get(player).dimension().equals(level.dimension())) {
			pos = findSafe(level, GROUND.get(player).pos());
		}
		// Yaw becomes one of 16 skull rotations: yaw -90 gives round(-4) = -4, floorMod gives 12.
		// Flag 3 sends the change to clients and updates neighbours.
		if (pos == null || !level.setBlock(pos, Blocks.PLAYER_HEAD.defaultBlockState()
			.setValue(SkullBlock.ROTATION, Math.floorMod(Math.round(player.getYRot() * 16.0F / 360.0F), 16)), 3)
			|| !(level.getBlockEntity(pos) instanceof SkullBlockEntity skull)) {
			// Fallback: a floating item that never despawns and has no gravity, held at least 8
			// blocks above the level floor, and the player is told its coordinates.
			var y = Math.clamp(player.getY(), level.getMinY() + 8, level.getMaxY() - 1);
			var entity = new ItemEntity(level, player.getX(), y, player.getZ(), head);
			entity.setUnlimitedLifetime();
			entity.setNoGravity(true);
			entity.setDeltaMovement(0, 0, 0);
			level.addFreshEntity(entity);
			player.sendSystemMessage(label(
				"floating",
				entity.blockPosition().getX(),
				entity.blockPosition().getY(),
				entity.blockPosition().getZ()
			));
			return;
		}
		// Copies the head's components, including profile and contents, onto the skull, then marks
		// and resends it so clients see the new data.
		skull.applyComponentsFromItemStack(head);
		skull.setChanged();
		level.sendBlockUpdated(pos, skull.getBlockState(), skull.getBlockState(), 3);
		player.sendSystemMessage(label("created", pos.getX(), pos.getY(), pos.getZ()));
	}

	public static GraveContainer container(SkullBlockEntity skull) {
		return OPEN.computeIfAbsent(skull, value -> new GraveContainer(
			value.components().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY),
			() -> !value.isRemoved() && value.getLevel() != null && value.getLevel().getBlockEntity(value.getBlockPos()) == value,
			contents -> {
				// Components are rebuilt with only CONTAINER replaced, keeping the marker and
				// profile.
				value.setComponents(DataComponentMap.builder().addAll(value.components())
					.set(DataComponents.CONTAINER, contents).build());
				value.setChanged();
			}
		));
	}

	public static void open(ServerPlayer player, SkullBlockEntity skull) {
		var source = container(skull);
		var title = head(skull).getHoverName();
		player.openMenu(new SimpleMenuProvider(
			(id, inventory, ignored) -> menu(
				id,
				inventory,
				source,
				ItemStack.EMPTY,
				head(skull),
				() -> player.level() == skull.getLevel() && player.distanceToSqr(Vec3.atCenterOf(skull.getBlockPos())) <= 64.0
			),
			title
		));
	}

	public static void open(ServerPlayer player, ItemStack head) {
		var slot = -1;
		// Matches by identity, so only the exact stack object in the inventory is found, not an
		// equal copy.
		for (var i = 0; i < player.getInventory().getContainerSize(); i++) {
			if (player.getInventory().getItem(i) == head) {
				slot = i;
				break;
			}
		}
		// Refuses heads outside the inventory or with a count other than 1, since edits write back
		// into this one stack.
		if (slot < 0 || head.getCount() != 1) {
			return;
		}
		var index = slot;
		var source = new GraveContainer(
			head.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY),
			() -> player.getInventory().getItem(index) == head && player.isAlive(),
			contents -> {
				head.set(DataComponents.CONTAINER, contents);
				player.getInventory().setChanged();
			}
		);
		player.openMenu(new SimpleMenuProvider(
			(id, inventory, ignored) -> menu(id, inventory, source, head, head, () -> true),
			head.getHoverName()
		));
	}

	/**
	 * anchor is EMPTY for placed skulls and the head itself for held heads; the inventory-layout
	 * menu also requires the source container to stay valid.
	 */
	private static AbstractContainerMenu menu(int id, Inventory inventory, GraveContainer source, ItemStack anchor, ItemStack head, BooleanSupplier valid) {
		var layout = GraveLayout.read(head);
		return layout == null
			? new GraveMenu(id, inventory, source, anchor, valid)
			: new GraveInventoryMenu(id, inventory, source, anchor, () -> source.valid() && valid.getAsBoolean(), layout);
	}

	public static void register() {
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			var entity = level.getBlockEntity(hit.getBlockPos());
			if (!isGrave(entity) || player.isSpectator()) {
				return InteractionResult.PASS;
			}
			if (player instanceof ServerPlayer server) {
				open(server, (SkullBlockEntity) entity);
			}
			// SUCCESS is returned on both sides so the click is consumed; only the server opens
			// the menu.
			return InteractionResult.SUCCESS;
		});
		UseItemCallback.EVENT.register((player, level, hand) -> {
			var stack = player.getItemInHand(hand);
			// Sneaking passes the use on to normal handling instead of opening the grave.
			if (!isGrave(stack) || player.isSpectator() || player.isShiftKeyDown()) {
				return InteractionResult.PASS;
			}
			if (player instanceof ServerPlayer server) {
				open(server, stack);
			}
			return InteractionResult.SUCCESS;
		});
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Runs once every 20 ticks: records standing spots that pass safe, then prunes OPEN
			// entries whose skulls are gone.
			if (server.getTickCount() % 20 != 0) {
				return;
			}
			for (var player : server.getPlayerList().getPlayers()) {
				if (ProgressEffects.get(player) == null || !player.isAlive() || !player.onGround()
					|| !safe(player.level(), player.blockPosition())) {
					continue;
				}
				GROUND.put(player, GlobalPos.of(player.level().dimension(), player.blockPosition()));
			}
			OPEN.entrySet().removeIf(entry -> !entry.getValue().valid());
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// All three maps are cleared on server stop, so no death, ground spot or container
			// outlives the server.
			DEATH.clear();
			GROUND.clear();
			OPEN.clear();
		});
	}

	private record Death(GraveLayout layout, GraveMemory memory) {
	}
}
