/*
 * A container menu for turning a material block into a sculpture item. It has slot 0 for input,
 * slot 1 for the result and hotbar slots from index 2 on. It is built without a level on the
 * client and with one on the server, where checks are enforced and results are computed. select
 * stores a sculpture, material and palette. refresh applies the palette to the sculpture and puts
 * the item in the result slot, and reruns whenever the input changes. Taking the result consumes
 * one input item, which in turn triggers another refresh.
 */
package fr.ixrerix.sanctuary.plans;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.Arrays;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ClayWorkshopMenu extends AbstractContainerMenu {
	/**
	 * Slot indices. HOTBAR_END is exclusive, as moveItemStackTo uses it, so the hotbar covers
	 * indices 2 to 10.
	 */
	public static final int HOTBAR_START = 2;
	public static final int HOTBAR_END = 11;
	public static final int HOTBAR_X = 75;
	public static final int HOTBAR_Y = 176;

	/**
	 * The codec writes the block position and then the token, and reads them back in the same
	 * order.
	 */
	public record View(BlockPos pos, UUID token) {
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of(
			(b, p) -> { b.writeBlockPos(p.pos); b.writeUUID(p.token); },
			b -> new View(b.readBlockPos(), b.readUUID()));
	}

	/**
	 * Wire order is menu id, token, material registry id, palette colors, a presence flag, and
	 * then the sculpture fields only when the flag is true.
	 */
	public record Select(int menu, UUID token, VoxelSculpture sculpture, Item material, SculpturePalette palette) implements CustomPacketPayload {
		public static final Type<Select> TYPE = new Type<>(SanctuaryMod.id("clay_model"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Select> CODEC = StreamCodec.of(
			(b, p) -> {
				b.writeVarInt(p.menu);
				b.writeUUID(p.token);
				b.writeVarInt(BuiltInRegistries.ITEM.getId(p.material));
				// A null palette is sent as an empty array, and the decoder maps an empty array
				// back to null.
				b.writeVarIntArray(p.palette == null ? new int[0] : p.palette.colors().stream().mapToInt(Integer::intValue).toArray());
				b.writeBoolean(p.sculpture != null);
				if (p.sculpture != null) {
					VoxelSculpture sculpture = p.sculpture;
					b.writeUtf(sculpture.modelId(), 128);
					b.writeUtf(sculpture.name(), 128);
					// writeByte keeps only the low 8 bits and the reader reads them unsigned, so
					// each dimension round-trips only within 0 to 255.
					b.writeByte(sculpture.width());
					b.writeByte(sculpture.height());
					b.writeByte(sculpture.depth());
					b.writeVarInt(sculpture.cells().size());
					for (VoxelSculpture.Cell cell : sculpture.cells()) {
						// The key is read back unsigned, giving 0 to 65535.
						b.writeShort(cell.key());
						b.writeInt(cell.color());
					}
				}
			},
			b -> {
				int menu = b.readVarInt();
				UUID token = b.readUUID();
				int itemId = b.readVarInt();
				// Out-of-range ids are rejected before byId is called.
				if (itemId < 0 || itemId >= BuiltInRegistries.ITEM.size()) throw new IllegalArgumentException("sculpture_material");
				Item material = BuiltInRegistries.ITEM.byId(itemId);
				// Arrays longer than MAX_COLORS (256) fail while reading. The SculpturePalette
				// constructor then rejects bad colors with IllegalArgumentException.
				int[] colors = b.readVarIntArray(SculpturePalette.MAX_COLORS);
				SculpturePalette palette = colors.length == 0 ? null : new SculpturePalette(Arrays.stream(colors).boxed().toList());
				if (!b.readBoolean()) return new Select(menu, token, null, material, palette);
				String model = b.readUtf(128), name = b.readUtf(128);
				int w = b.readUnsignedByte(), h = b.readUnsignedByte(), d = b.readUnsignedByte(), n = b.readVarInt();
				// The count must be 1 to 4096 before allocating, which caps packed at 8192 ints.
				if (n < 1 || n > 4096) throw new IllegalArgumentException("sculpture_limit");
				// Each cell is stored as an interleaved pair: key at the even index, color at the
				// odd one.
				int[] packed = new int[n * 2];
				for (int i = 0; i < n; i++) {
					packed[i * 2] = b.readUnsignedShort();
					packed[i * 2 + 1] = b.readInt();
				}
				return new Select(menu, token, VoxelSculpture.unpack(model, name, w, h, d, packed), material, palette);
			});

		@Override
		public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	public final View view;
	private final Level level;
	/**
	 * Overriding setChanged routes every change to the input slot through slotsChanged, so refresh
	 * recomputes the result.
	 */
	private final SimpleContainer input = new SimpleContainer(1) {
		@Override
		public void setChanged() {
			super.setChanged();
			ClayWorkshopMenu.this.slotsChanged(this);
		}
	};
	private final SimpleContainer result = new SimpleContainer(1);
	private VoxelSculpture selected;
	/**
	 * A copy of the input taken at the last refresh. broadcastChanges compares against it.
	 */
	private ItemStack lastMaterial = ItemStack.EMPTY;
	private Item selectedMaterial = Items.AIR;
	private SculpturePalette selectedPalette;
	/**
	 * Starting at -100 lets the first selection pass the 4-tick cooldown. At game time 0 the gap
	 * is 100.
	 */
	private long lastSelection = -100;

	/**
	 * Client-side constructor. With a null level, stillValid only checks that the player is alive,
	 * mayCraft always passes and refresh does nothing.
	 */
	public ClayWorkshopMenu(int id, Inventory inv, View view) { this(id, inv, view, null); }

	public ClayWorkshopMenu(int id, Inventory inv, View view, Level level) {
		super(Statuary.MENU, id);
		this.view = view;
		this.level = level;
		addSlot(new Slot(input, 0, 222, 106) {
			@Override
			public boolean mayPlace(ItemStack stack) { return material(stack); }
		});
		addSlot(new Slot(result, 0, 282, 106) {
			@Override
			public boolean mayPlace(ItemStack stack) { return false; }

			@Override
			public boolean mayPickup(Player p) {
				// Only the server also requires the input to match selectedMaterial, since the
				// client never receives that field.
				return mayCraft(p) && material(input.getItem(0))
					&& (level == null || input.getItem(0).is(selectedMaterial)) && !getItem().isEmpty();
			}

			@Override
			public void onTake(Player p, ItemStack stack) {
				// setChanged on input triggers refresh. The result is then rebuilt for what
				// remains, or emptied once the input runs out.
				input.removeItem(0, 1);
				input.setChanged();
				super.onTake(p, stack);
			}
		});
		addInventoryHotbarSlots(inv, ClayWorkshopMenu.HOTBAR_X, ClayWorkshopMenu.HOTBAR_Y);
	}

	/**
	 * Accepts a non-empty block item unless it carries a container component that holds any
	 * non-empty item.
	 */
	public static boolean material(ItemStack item) {
		if (item.isEmpty() || !(item.getItem() instanceof BlockItem)) return false;
		var contents = item.get(DataComponents.CONTAINER);
		return contents == null || !contents.nonEmptyItems().iterator().hasNext();
	}

	public void select(ServerPlayer p, VoxelSculpture sculpture, Item material, SculpturePalette palette) {
		// Ignores calls made less than 4 ticks after the last accepted one. For example, if the
		// last was at tick 100, a call at 103 is dropped and one at 104 proceeds.
		if (level == null || !stillValid(p) || level.getGameTime() - lastSelection < 4) return;
		// Simulates a main-hand use on the block's top face, so any UseBlockCallback listener can
		// veto by returning something other than PASS. stillValid is checked again after the
		// listeners have run.
		var hit = new BlockHitResult(Vec3.atCenterOf(view.pos), Direction.UP, view.pos, false);
		if (UseBlockCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND, hit)
				!= InteractionResult.PASS || !stillValid(p)) return;
		// The timestamp is set before the material check, so a selection rejected on the next line
		// still starts the cooldown.
		lastSelection = level.getGameTime();
		// A null sculpture always clears the selection. A non-null one needs a valid input of
		// exactly that material and a palette.
		if (sculpture != null && (!material(input.getItem(0)) || !input.getItem(0).is(material) || palette == null)) return;
		selected = sculpture;
		selectedMaterial = material;
		selectedPalette = palette;
		refresh();
		broadcastChanges();
	}

	private void refresh() {
		if (level == null) return;
		ItemStack item = input.getItem(0);
		// The result stays empty unless there is a selection and a palette, and the current input
		// is valid and matches the selected material.
		VoxelSculpture sculpture = selected == null || selectedPalette == null || !material(item) || !item.is(selectedMaterial)
			? null : selectedPalette.apply(selected);
		lastMaterial = item.copy();
		result.setItem(0, sculpture == null ? ItemStack.EMPTY : StatuaryEntity.item(sculpture));
	}

	@Override
	public void slotsChanged(Container container) {
		if (container == input) refresh();
		super.slotsChanged(container);
	}

	@Override
	public void broadcastChanges() {
		// Catches input changes that bypassed setChanged, by comparing against the snapshot taken
		// at the last refresh.
		if (level != null && !ItemStack.matches(lastMaterial, input.getItem(0))) refresh();
		super.broadcastChanges();
	}

	@Override
	public boolean stillValid(Player p) { return level == null ? p.isAlive() : Statuary.allowed(p, level, view.pos); }

	private boolean mayCraft(Player p) {
		if (!stillValid(p)) return false;
		if (level == null) return true;
		// Applies the same use-block veto as select, so taking the result is blocked whenever
		// interacting with the block would be.
		var hit = new BlockHitResult(Vec3.atCenterOf(view.pos), Direction.UP, view.pos, false);
		return UseBlockCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND, hit)
			== InteractionResult.PASS && stillValid(p);
	}

	@Override
	public void clicked(int slot, int button, ContainerInput input, Player p) {
		// Rejects indices past the slot list and negative ones other than -1 and
		// SLOT_CLICKED_OUTSIDE.
		if (!stillValid(p) || slot >= slots.size() || slot < -1 && slot != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE) return;
		// For a swap, the button is a hotbar index, which must be 0 to 8.
		if (input == ContainerInput.SWAP && (button < 0 || button >= 9)) return;
		super.clicked(slot, button, input, p);
	}

	@Override
	public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
		// Keeps double-click gathering from pulling sculptures out of the result slot without the
		// mayPickup and onTake logic.
		return slot.container != result && super.canTakeItemForPickAll(stack, slot);
	}

	@Override
	public void removed(Player p) {
		super.removed(p);
		// Input items go back to the player only on the server. The result and selection are
		// dropped on both sides.
		if (level != null) clearContainer(p, input);
		result.clearContent();
		selected = null;
	}

	@Override
	public ItemStack quickMoveStack(Player p, int index) {
		if (index < 0 || index >= slots.size() || !stillValid(p)) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.mayPickup(p) || !slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack copy = stack.copy();
		// From input or result, the stack moves into the hotbar, filling from the last slot
		// backwards.
		if (index < HOTBAR_START) {
			if (!moveItemStackTo(stack, HOTBAR_START, HOTBAR_END, true)) return ItemStack.EMPTY;
		} else if (!material(stack) || !moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
		else slot.setChanged();
		// moveItemStackTo does not call onTake, so it is called here to consume an input item when
		// shift-taking the result.
		if (index == 1) slot.onTake(p, copy);
		return copy;
	}
}
