/*
 * Runs the clay workshop menu on both sides: one clay input slot, one result slot and the player's
 * hotbar. The client screen sends a Select payload. On the server, select accepts it only after a
 * four-tick gap and a UseBlockCallback check that must return PASS. refresh then fills the result
 * slot with a statue item tinted by the clay in the input. Taking the result consumes one clay,
 * which triggers another refresh. The client instance has no level, so refresh and input clearing
 * do nothing there, select is ignored and stillValid only checks that the player is alive.
 */
package fr.ixrerix.sanctuary.plans;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.building.ColoredBricks;

import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ClayWorkshopMenu extends AbstractContainerMenu {
	/**
	 * Slot indices are 0 for input and 1 for result, and the hotbar starts at 2. HOTBAR_END is
	 * exclusive when passed to moveItemStackTo.
	 */
	public static final int HOTBAR_START = 2, HOTBAR_END = 11, HOTBAR_X = 75, HOTBAR_Y = 176;
	public record View(BlockPos pos, UUID token) {
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((buf, value) -> {
			buf.writeBlockPos(value.pos);
			buf.writeUUID(value.token);
		}, buf -> new View(buf.readBlockPos(), buf.readUUID()));
	}

	public record Select(int menu, UUID token, VoxelSculpture sculpture) implements CustomPacketPayload {
		public static final Type<Select> TYPE = new Type<>(SanctuaryMod.id("clay_model"));
		/**
		 * Writes the menu id, the token, and a presence flag. A sculpture then adds its model id
		 * and name (up to 128 chars), three dimensions as single bytes, the cell count and a short
		 * key plus int color per cell.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Select> CODEC = StreamCodec.of((buf, value) -> {
			buf.writeVarInt(value.menu);
			buf.writeUUID(value.token);
			buf.writeBoolean(value.sculpture != null);
			if (value.sculpture != null) {
				var s = value.sculpture;
				buf.writeUtf(s.modelId(), 128);
				buf.writeUtf(s.name(), 128);
				buf.writeByte(s.width());
				buf.writeByte(s.height());
				buf.writeByte(s.depth());
				buf.writeVarInt(s.cells().size());
				for (var c : s.cells()) {
					buf.writeShort(c.key());
					buf.writeInt(c.color());
				}
			}
		}, buf -> {
			int menu = buf.readVarInt();
			var token = buf.readUUID();
			if (!buf.readBoolean())
				return new Select(menu, token, null);
			String model = buf.readUtf(128), name = buf.readUtf(128);
			// The dimensions are read back unsigned, so each lies in 0 to 255.
			int w = buf.readUnsignedByte(),
					h = buf.readUnsignedByte(),
					d = buf.readUnsignedByte(),
					n = buf.readVarInt();
			// A present sculpture must have 1 to 4096 cells. The count is checked before the array
			// is allocated, and a missing sculpture uses the flag path instead.
			if (n < 1 || n > 4096)
				throw new IllegalArgumentException("sculpture_limit");
			// Key and color alternate, e.g. two cells give [k0, c0, k1, c1].
			int[] packed = new int[n * 2];
			for (int i = 0; i < n; i++) {
				packed[i * 2] = buf.readUnsignedShort();
				packed[i * 2 + 1] = buf.readInt();
			}
			return new Select(menu, token, VoxelSculpture.unpack(model, name, w, h, d, packed));
		});

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public final View view;
	private final Level level;
	private final SimpleContainer input = new SimpleContainer(1) {
		@Override
		public void setChanged() {
			super.setChanged();
			// Routing setChanged to slotsChanged makes every input change recompute the result.
			slotsChanged(this);
		}
	};
	private final SimpleContainer result = new SimpleContainer(1);
	private VoxelSculpture selected;
	private ItemStack lastClay = ItemStack.EMPTY;
	/**
	 * Starting at -100 lets the first selection pass the four-tick gap.
	 */
	private long lastSelection = -100;

	public ClayWorkshopMenu(int id, Inventory inv, View view) {
		this(id, inv, view, null);
	}

	public ClayWorkshopMenu(int id, Inventory inv, View view, Level level) {
		super(Statuary.MENU, id);
		this.view = view;
		this.level = level;
		// The coordinates match the screen's slot frames, and only clay may be placed here.
		addSlot(new Slot(input, 0, 222, 106) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return clay(stack);
			}
		});
		addSlot(new Slot(result, 0, 282, 106) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return false;
			}

			@Override
			public boolean mayPickup(Player p) {
				// The result can be taken only when crafting is allowed, real clay is present and
				// a statue was produced.
				return mayCraft(p) && clay(input.getItem(0)) && !getItem().isEmpty();
			}

			@Override
			public void onTake(Player p, ItemStack stack) {
				input.removeItem(0, 1);
				// setChanged reruns refresh, so the result empties once the last clay is used.
				input.setChanged();
				super.onTake(p, stack);
			}
		});
		addInventoryHotbarSlots(inv, HOTBAR_X, HOTBAR_Y);
	}

	// Tint per dye color id of the colored clay families
	private static final int[] CLAY_COLORS = {
			0xc6c4c8, 0xd3aa8d, 0xd39fd0, 0x91b0ca, 0xc8bf98, 0xa2c69a, 0xdac4dd,
			0x74767d, 0xa9a8ac, 0xa8c5c1, 0xbe91e3, 0xa0a7bc, 0xa49a91, 0xa0b499,
			0xb49a99, 0x444541
	};

	public static boolean clay(ItemStack item) {
		return item.is(Items.CLAY) || ColoredBricks.families().stream().anyMatch(f -> item.is(f.clay().asItem()));
	}

	public static VoxelSculpture material(VoxelSculpture model, ItemStack clay) {
		// Plain clay keeps the model's colors. Colored clay recolors it with the table entry for
		// its dye id, forced opaque by the 0xff000000 alpha. Null is returned for a missing model
		// or non-clay.
		if (model == null || !clay(clay))
			return null;
		if (clay.is(Items.CLAY))
			return model;
		for (var family : ColoredBricks.families())
			if (clay.is(family.clay().asItem()))
				return model.color(0xff000000 | CLAY_COLORS[family.color().getId()]);
		return null;
	}

	public void select(ServerPlayer p, VoxelSculpture sculpture) {
		// Besides the missing level and invalid player, selections less than 4 game ticks after
		// the last accepted one are dropped.
		if (level == null || !stillValid(p) || level.getGameTime() - lastSelection < 4)
			return;
		var hit = new BlockHitResult(Vec3.atCenterOf(view.pos), Direction.UP, view.pos, false);
		// Simulates a main-hand use on the block's top face. Any result other than PASS drops the
		// selection, and validity is checked again after the callbacks run.
		if (UseBlockCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND, hit) != InteractionResult.PASS || !stillValid(p))
			return;
		lastSelection = level.getGameTime();
		selected = sculpture;
		refresh();
		broadcastChanges();
	}

	private void refresh() {
		if (level == null)
			return;
		var sculpture = material(selected, input.getItem(0));
		lastClay = input.getItem(0).copy();
		// The snapshot lets broadcastChanges detect input changes that skipped setChanged.
		result.setItem(0, sculpture == null ? ItemStack.EMPTY : StatuaryEntity.item(sculpture));
	}

	@Override
	public void slotsChanged(Container container) {
		if (container == input)
			refresh();
		super.slotsChanged(container);
	}

	@Override
	public void broadcastChanges() {
		if (level != null && !ItemStack.matches(lastClay, input.getItem(0)))
			refresh();
		super.broadcastChanges();
	}

	@Override
	public boolean stillValid(Player p) {
		// The client has no level and checks only that the player is alive. The server defers to
		// Statuary.allowed for this block position.
		return level == null ? p.isAlive() : Statuary.allowed(p, level, view.pos);
	}

	private boolean mayCraft(Player p) {
		if (!stillValid(p))
			return false;
		if (level == null)
			return true;
		var hit = new BlockHitResult(Vec3.atCenterOf(view.pos), Direction.UP, view.pos, false);
		// Same PASS check as select, run before each pickup from the result slot.
		return UseBlockCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND, hit) == InteractionResult.PASS && stillValid(p);
	}

	@Override
	public void clicked(int slot, int button, ContainerInput input, Player p) {
		// Rejects out-of-range slots while still allowing -1 and the outside-window click -999.
		// The && binds tighter than ||.
		if (!stillValid(p) || slot >= slots.size() || slot < -1 && slot != -999)
			return;
		// Number-key swaps are limited to hotbar buttons 0 to 8.
		if (input == ContainerInput.SWAP && (button < 0 || button >= 9))
			return;
		super.clicked(slot, button, input, p);
	}

	@Override
	public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
		// Double-click collection never pulls statues out of the result slot.
		return slot.container != result && super.canTakeItemForPickAll(stack, slot);
	}

	@Override
	public void removed(Player p) {
		super.removed(p);
		// Clay goes back to the player only on the server. The result is just cleared because it
		// is derived from the input.
		if (level != null)
			clearContainer(p, input);
		result.clearContent();
		selected = null;
	}

	@Override
	public ItemStack quickMoveStack(Player p, int index) {
		if (index < 0 || index >= slots.size() || !stillValid(p))
			return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.mayPickup(p) || !slot.hasItem())
			return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack copy = stack.copy();
		if (index < 2) {
			if (!moveItemStackTo(stack, HOTBAR_START, HOTBAR_END, true))
				return ItemStack.EMPTY;
		} else {
			if (!clay(stack))
				return ItemStack.EMPTY;
			if (!moveItemStackTo(stack, 0, 1, false))
				return ItemStack.EMPTY;
		}
		if (stack.isEmpty())
			slot.set(ItemStack.EMPTY);
		else
			slot.setChanged();
		if (index == 1)
			slot.onTake(p, copy);
		return copy;
	}
}
