/*
 * Registers the statuary and workshop blocks, their items, the block entity type and the workshop
 * menu type, and handles the workshop's open and selection flow. Using the workshop calls open,
 * which checks allowed and sends the client a view carrying a fresh random token; a selection
 * packet reaches select only if it names the player's open menu and that token. The statuary block
 * takes its shape, drops and pick item from its StatuaryEntity, and its item refuses placement
 * when the sculpture's box would hit an entity.
 */
package fr.ixrerix.sanctuary.plans;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Statuary {
	/**
	 * Static fields initialize top to bottom, so the three properties must exist before BLOCK,
	 * whose constructor adds them to its state definition.
	 */
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<SculptureAnchor> ANCHOR = EnumProperty.create("anchor", SculptureAnchor.class);
	public static final EnumProperty<SculptureHeight> HEIGHT = EnumProperty.create(
		"vertical_anchor",
		SculptureHeight.class);
	public static final Block BLOCK = block("statuary", new SculptureBlock());
	/**
	 * blockItem picks SculptureItem by identity with BLOCK, so BLOCK has to be assigned before
	 * this call.
	 */
	public static final Item ITEM = blockItem("statuary", BLOCK);
	public static final Block WORKSHOP = block("clay_workshop", new WorkshopBlock());
	public static final Item WORKSHOP_ITEM = blockItem("clay_workshop", WORKSHOP);
	/**
	 * Only the statuary block carries this entity; the workshop block does not implement
	 * EntityBlock.
	 */
	public static final BlockEntityType<StatuaryEntity> TYPE = Registry.register(
		BuiltInRegistries.BLOCK_ENTITY_TYPE,
		SanctuaryMod.id("statuary"),
		new BlockEntityType<>(StatuaryEntity::new, Set.of(BLOCK)));
	/**
	 * The View is encoded with its codec for the client, where it is passed to the menu
	 * constructor along with the id and inventory.
	 */
	public static final MenuType<ClayWorkshopMenu> MENU = Registry.register(
		BuiltInRegistries.MENU,
		SanctuaryMod.id("clay_workshop"),
		new ExtendedMenuType<>(ClayWorkshopMenu::new, ClayWorkshopMenu.View.CODEC));

	/** Registers the creative tab entry and the workshop selection packet. */
	public static void register() {
		// Only the workshop item is listed, in the functional blocks tab.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
			.register((FabricCreativeModeTabOutput output) -> output.accept(WORKSHOP_ITEM));
		PayloadTypeRegistry.serverboundPlay().register(
			ClayWorkshopMenu.Select.TYPE,
			ClayWorkshopMenu.Select.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(
			ClayWorkshopMenu.Select.TYPE,
			(packet, context) -> context.server().execute(() -> {
				AbstractContainerMenu open = context.player().containerMenu;
				// Only the currently open workshop menu with matching id and token accepts the selection.
				if (open instanceof ClayWorkshopMenu workshop
					&& workshop.containerId == packet.menu()
					&& workshop.view.token().equals(packet.token())) {
					workshop.select(
						context.player(),
						packet.sculpture(),
						packet.material(),
						packet.palette());
				}
			}));
	}

	private static Block block(String path, Block block) {
		return Registry.register(BuiltInRegistries.BLOCK, SanctuaryMod.id(path), block);
	}

	/**
	 * Both items take the block's id and use the block's description key for their name.
	 */
	private static Item blockItem(String path, Block block) {
		Item.Properties properties = new Item.Properties()
			.setId(ResourceKey.create(Registries.ITEM, SanctuaryMod.id(path)))
			.useBlockDescriptionPrefix();
		return Registry.register(
			BuiltInRegistries.ITEM,
			SanctuaryMod.id(path),
			block == BLOCK
				? new SculptureItem(block, properties)
				: new BlockItem(block, properties));
	}

	/**
	 * strength 1.5 sets both hardness and blast resistance, noLootTable leaves drops to the
	 * getDrops overrides below, and IMMOVEABLE stops pistons from moving either block.
	 */
	private static BlockBehaviour.Properties properties(String path) {
		return BlockBehaviour.Properties.of()
			.strength(1.5F)
			.noOcclusion()
			.noLootTable()
			.pushReaction(PushReaction.IMMOVEABLE)
			.setId(ResourceKey.create(Registries.BLOCK, SanctuaryMod.id(path)));
	}

	private Statuary() {
	}

	/** Sculpture block whose shape comes from its block entity. */
	private static final class SculptureBlock extends Block implements EntityBlock {
		/**
		 * The shape depends on the block entity rather than the state alone, hence dynamicShape;
		 * the block never suffocates or blocks the view whatever its shape.
		 */
		SculptureBlock() {
			super(properties("statuary")
				.dynamicShape()
				.isSuffocating((state, level, position) -> false)
				.isViewBlocking((state, level, position, box) -> false));
			// HEIGHT defaults to ORIGINAL, although player placement always picks BOTTOM, CENTER
			// or TOP.
			registerDefaultState(stateDefinition.any()
				.setValue(FACING, Direction.SOUTH)
				.setValue(ANCHOR, SculptureAnchor.CENTER)
				.setValue(HEIGHT, SculptureHeight.ORIGINAL));
		}

		@Override
		@SuppressWarnings("deprecation")
		protected VoxelShape getShape(
			BlockState state,
			BlockGetter level,
			BlockPos position,
			CollisionContext context) {
			// Without a StatuaryEntity at the position the block has an empty shape, not the
			// entity's small missing-sculpture box.
			return level.getBlockEntity(position) instanceof StatuaryEntity statuary
				? statuary.shape(state)
				: Shapes.empty();
		}

		/**
		 * With an empty occlusion shape, skylight passing down, no light dampening and full shade
		 * brightness, the block neither culls neighbour faces nor darkens light.
		 */
		@Override
		protected VoxelShape getOcclusionShape(BlockState state) {
			return Shapes.empty();
		}

		@Override
		protected boolean propagatesSkylightDown(BlockState state) {
			return true;
		}

		@Override
		protected int getLightDampening(BlockState state) {
			return 0;
		}

		@Override
		protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos position) {
			return 1.0F;
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(FACING, ANCHOR, HEIGHT);
		}

		@Override
		public BlockState getStateForPlacement(BlockPlaceContext context) {
			// FACING follows the player's horizontal look, while anchor and height are read from
			// where the click landed in the block.
			return defaultBlockState()
				.setValue(FACING, context.getHorizontalDirection())
				.setValue(ANCHOR, SculptureAnchor.placement(context))
				.setValue(HEIGHT, SculptureHeight.placement(context));
		}

		@Override
		protected BlockState rotate(BlockState state, Rotation rotation) {
			// HEIGHT is vertical and stays unchanged under rotation and mirroring; only the facing
			// and anchor turn.
			return state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
				.setValue(ANCHOR, state.getValue(ANCHOR).rotate(rotation));
		}

		@Override
		protected BlockState mirror(BlockState state, Mirror mirror) {
			return state.setValue(FACING, mirror.mirror(state.getValue(FACING)))
				.setValue(ANCHOR, state.getValue(ANCHOR).mirror(mirror));
		}

		@Override
		public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
			return new StatuaryEntity(position, state);
		}

		@Override
		protected List<ItemStack> getDrops(
			BlockState state,
			LootParams.Builder parameters) {
			// Breaking drops the entity's item, which keeps its sculpture or its undecodable data;
			// with no entity a plain statuary item drops.
			return List.of(parameters.getOptionalParameter(LootContextParams.BLOCK_ENTITY)
					instanceof StatuaryEntity statuary
				? statuary.item()
				: new ItemStack(ITEM));
		}

		@Override
		protected ItemStack getCloneItemStack(
			LevelReader level,
			BlockPos position,
			BlockState state,
			boolean includeData) {
			// Pick block returns the same stack as the drop, whatever includeData says.
			return level.getBlockEntity(position) instanceof StatuaryEntity statuary
				? statuary.item()
				: new ItemStack(ITEM);
		}
	}

	private static final class SculptureItem extends BlockItem {
		SculptureItem(Block block, Item.Properties properties) {
			super(block, properties);
		}

		@Override
		protected boolean canPlace(BlockPlaceContext context, BlockState state) {
			if (!super.canPlace(context, state)) {
				return false;
			}
			// A stack whose sculpture is missing or fails to decode still places and gets the
			// missing shape; otherwise the whole collision box, built from the state chosen for
			// placement and moved to the target position, must not overlap any entity.
			VoxelSculpture sculpture = StatuaryEntity.sculpture(context.getItemInHand());
			return sculpture == null
				|| context.getLevel().isUnobstructed(
					null,
					SculptureGeometry.shape(
						sculpture,
						state.getValue(FACING),
						state.getValue(ANCHOR),
						state.getValue(HEIGHT)).move(context.getClickedPos()));
		}
	}

	/** Workshop block that opens the clay workshop menu. */
	private static final class WorkshopBlock extends Block {
		WorkshopBlock() {
			super(properties("clay_workshop"));
		}

		@Override
		@SuppressWarnings("deprecation")
		protected InteractionResult useWithoutItem(
			BlockState state,
			Level level,
			BlockPos position,
			Player player,
			BlockHitResult hit) {
			// open revalidates access before building the menu.
			if (player instanceof ServerPlayer serverPlayer) {
				Statuary.open(serverPlayer, position);
			}
			// SUCCESS is returned on the client as well, where nothing is opened.
			return InteractionResult.SUCCESS;
		}

		@Override
		protected List<ItemStack> getDrops(
			BlockState state,
			LootParams.Builder parameters) {
			// Always the plain workshop item, since the block keeps no data.
			return List.of(new ItemStack(WORKSHOP_ITEM));
		}
	}

	/** Checks whether the player may currently use the workshop at the given position. */
	public static boolean allowed(Player player, Level level, BlockPos position) {
		// Requires the same level, a living non-spectator, a loaded chunk, a workshop still at the
		// position, a squared distance under 64 from its centre (8 blocks), world permission
		// there, and for server players no game-mode block action restriction.
		return player.level() == level
			&& player.isAlive()
			&& !player.isSpectator()
			&& level.hasChunkAt(position)
			&& level.getBlockState(position).is(WORKSHOP)
			&& player.distanceToSqr(Vec3.atCenterOf(position)) < 64.0D
			&& level.mayInteract(player, position)
			&& (!(player instanceof ServerPlayer serverPlayer)
				|| !player.blockActionRestricted(
					level,
					position,
					serverPlayer.gameMode.getGameModeForPlayer()));
	}

	public static void open(ServerPlayer player, BlockPos position) {
		// When any check fails, no view is built and nothing opens.
		if (!allowed(player, player.level(), position)) {
			return;
		}
		// Each opening gets a new random token, so selection packets carrying the token of an
		// earlier menu fail the receiver's check.
		ClayWorkshopMenu.View view = new ClayWorkshopMenu.View(
			position,
			UUID.randomUUID(),
			StatueDiscoveries.known(player));
		player.openMenu(new ExtendedMenuProvider<>() {
			// The level is captured when the provider is built, before createMenu runs.
			private final ServerLevel sourceLevel = player.level();

			@Override
			public ClayWorkshopMenu.View getScreenOpeningData(ServerPlayer player) {
				return view;
			}

			@Override
			public Component getDisplayName() {
				return WORKSHOP.getName();
			}

			@Override
			public AbstractContainerMenu createMenu(int id, Inventory inventory, Player consumer) {
				return new ClayWorkshopMenu(id, inventory, view, sourceLevel);
			}
		});
	}
}
