/*
 * Client side of hotbar-row rotation, where a key press in the world or in container screens, or a
 * scroll over storage slots, asks the server to rotate which storage row acts as the hotbar. Only
 * one Rotate request is in flight at a time; its sequence number sits in pending until a matching
 * Ack arrives or 100 ticks pass, when a refresh is requested instead. Scroll steps made while a
 * request is pending are queued and replayed one per tick, but only while the same screen stays
 * open. Server State packets set the row on the player's overflow storage and resize any open
 * container screen. All state is static and is reset on each configuration connection.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.inventory.HotbarPayloads;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowAccess;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowContainer;
import fr.ixrerix.sanctuary.mixin.client.AbstractContainerScreenAccessor;
import fr.ixrerix.sanctuary.progression.ProgressionPayloads;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ScrollWheelHandler;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public final class HotbarClient {
	private static KeyMapping key;
	/**
	 * sequence numbers the requests; pending holds the one awaiting an ack, with 0 meaning none;
	 * ticks counts since the last send; queued is a signed count of waiting rotation steps.
	 */
	private static int sequence;
	private static int pending;
	private static int ticks;
	private static int queued;
	/**
	 * The screen that owns the pending and queued rotations, with null meaning the world view.
	 */
	private static AbstractContainerScreen<?> rotationScreen;
	/**
	 * These flags swallow key repeats so one hold gives one rotation, held inside screens and
	 * worldHeld in the world.
	 */
	private static boolean held;
	private static boolean worldHeld;

	private HotbarClient() {
	}

	public static void register(KeyMapping.Category category) {
		key = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"screen.sanctuary.inventory.rotate_key", InputConstants.Type.KEYBOARD, 43,
				category));
		// The handler ignores the payload; registering it lets the Capability channel be received
		// during configuration.
		ClientConfigurationNetworking.registerGlobalReceiver(HotbarPayloads.Capability.TYPE, (payload, context) -> {
		});
		ClientPlayNetworking.registerGlobalReceiver(HotbarPayloads.State.TYPE, (payload, context) -> context.client().execute(() -> {
			Minecraft client = context.client();
			if (client.player == null) return;
			SanctuaryOverflowContainer storage = SanctuaryOverflowAccess.of(client.player);
			// Valid rows are 0 to 5; anything else throws instead of being stored.
			if (payload.row() < 0 || payload.row() >= 6)
				throw new IllegalStateException("Invalid server hotbar row");
			// An unchanged row returns early and skips the screen resize.
			if (storage.hotbarRow() == payload.row()) return;
			storage.hotbarRow(payload.row());
			if (client.gui.screen() instanceof AbstractContainerScreen<?> screen) {
				// Resizing re-runs the screen's init, so the open container rebuilds against the
				// new row.
				screen.resize(screen.width, screen.height);
			}
		}));
		ClientPlayNetworking.registerGlobalReceiver(HotbarPayloads.Ack.TYPE, (payload, context) -> context.client().execute(() -> {
			// Acks for any other sequence are dropped; e.g. an ack for 3 arriving after the
			// timeout cleared pending is ignored.
			if (payload.sequence() != pending) return;
			pending = 0;
			// A refusal also discards queued steps so they are not replayed.
			if (!payload.accepted()) queued = 0;
			if (!payload.accepted() && context.client().player != null) {
				context.client().player.sendOverlayMessage(Component.translatable(
						"screen.sanctuary.inventory.rotate_refused"));
			}
		}));
		ClientPlayConnectionEvents.JOIN.register((handler, ignored, client) -> {
			// A server that speaks progression actions but lacks the Rotate channel gets a
			// disconnect with a version message.
			if (ClientPlayNetworking.canSend(ProgressionPayloads.Action.TYPE)
					&& !ClientPlayNetworking.canSend(HotbarPayloads.Rotate.TYPE)) {
				handler.getConnection().disconnect(ProgressionService.label("controls_version_required"));
			}
		});
		ClientConfigurationConnectionEvents.INIT.register((handler, client) -> {
			// Sequence restarts at 0 per connection, so the first request carries 1.
			sequence = 0;
			pending = 0;
			held = false;
			worldHeld = false;
			queued = 0;
			rotationScreen = null;
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Closing or switching screens drops any queued steps.
			if (client.gui.screen() != rotationScreen) {
				queued = 0;
				rotationScreen = null;
			}
			// worldHeld is cleared only once the key is up, and the loop drains every click while
			// acting on at most one per hold.
			if (!key.isDown()) worldHeld = false;
			while (key.consumeClick()) {
				if (client.gui.screen() == null && ProgressionClient.active() && !worldHeld) {
					worldHeld = true;
					// Holding shift reverses the rotation direction.
					rotate(null, client.options.keyShift.isDown() ? -1 : 1, true);
				}
			}
			// When the rotate key shares the player-list binding, the list is held off while in
			// the world.
			if (client.gui.screen() == null && ProgressionClient.active() && key.same(client.options.keyPlayerList)
					&& key.isDown()) client.options.keyPlayerList.setDown(false);
			// ticks resets only on send, so a lost ack releases the lock after 100 ticks and
			// refreshes progression state.
			if (pending != 0 && ++ticks >= 100) {
				pending = 0;
				queued = 0;
				ProgressionClient.action("refresh");
			}
			// Replays one queued step per tick with enqueue off, so the replayed step cannot be
			// queued again.
			if (pending == 0 && queued != 0 && client.gui.screen() == rotationScreen) {
				int direction = Integer.signum(queued);
				queued -= direction;
				rotate(rotationScreen, direction, false);
			}
		});
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
			if (!(screen instanceof AbstractContainerScreen<?> container)
					|| screen instanceof CreativeModeInventoryScreen) return;
			// held starts from the physical key state, so a key already down when the screen opens
			// must be released before it rotates.
			held = InputConstants.isKeyDown(InputConstants.getKey(key.saveString()).getValue());
			// One handler per screen accumulates scroll deltas into whole steps.
			ScrollWheelHandler wheel = new ScrollWheelHandler();
			// Scrolling over a player slot moves the hotbar selection or rotates the storage rows.
			ScreenMouseEvents.allowMouseScroll(screen).register((current, mouseX, mouseY, horizontal, vertical) -> {
				// Returning true leaves the scroll to the screen's normal handling.
				if (!ProgressionClient.active() || client.player == null || vertical == 0) return true;
				AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) container;
				double localX = mouseX - accessor.sanctuary$getLeftPos();
				double localY = mouseY - accessor.sanctuary$getTopPos();
				for (Slot slot : container.getMenu().slots) {
					int containerSlot = slot.getContainerSlot();
					// Player slots are the main inventory indices below INVENTORY_SIZE or the
					// overflow container owned by this player.
					boolean nativeStorage = slot.container == client.player.getInventory()
							&& containerSlot >= 0 && containerSlot < Inventory.INVENTORY_SIZE;
					boolean extra = slot.container instanceof SanctuaryOverflowContainer storage
							&& storage.owner() == client.player;
					// Hit-tests with a 1 px margin around the slot size reported by
					// InventoryHotbarVisual.
					if ((!nativeStorage && !extra) || slot.x < 0 || slot.y < 0
							|| localX < slot.x - 1
							|| localX >= slot.x + InventoryHotbarVisual.size(container, slot) + 1
							|| localY < slot.y - 1
							|| localY >= slot.y + InventoryHotbarVisual.size(container, slot) + 1) continue;
					if (SanctuaryInventoryClient.lockedSlot(slot)) return true;
					// While an item is carried or dragged, the scroll is consumed without doing
					// anything.
					if (!container.getMenu().getCarried().isEmpty() || current.isDragging()) return false;
					int steps = wheel.onMouseScroll(0.0, vertical).y();
					if (steps == 0) return false;
					// Over the first nine slots the wheel cycles the selected hotbar slot with
					// wraparound and tells the server.
					if (nativeStorage && containerSlot < 9) {
						Inventory inventory = client.player.getInventory();
						int selected = ScrollWheelHandler.getNextScrollWheelSelection(
								steps, inventory.getSelectedSlot(), 9);
						inventory.setSelectedSlot(selected);
						client.player.connection.send(new ServerboundSetCarriedItemPacket(selected));
					} else {
						// Elsewhere each step becomes one rotation, capped at 6; e.g. steps = -3
						// gives three rotations of -1, and the long cast keeps Math.abs from
						// overflowing.
						for (int i = 0; i < Math.min(6L, Math.abs((long) steps)); i++) {
							rotate(container, steps > 0 ? 1 : -1, true);
						}
					}
					return false;
				}
				return true;
			});
			ScreenKeyboardEvents.afterKeyRelease(screen).register((ignored, event) -> {
				if (key.matches(event)) held = false;
			});
			ScreenKeyboardEvents.allowKeyPress(screen).register((current, event) -> {
				if (!ProgressionClient.active() || !key.matches(event) || event.isEscape()
						|| editing(current.getFocused())) return true;
				// Repeat presses while the key is held are swallowed.
				if (held) return false;
				held = true;
				// enqueue is false, so a key press made while a request is pending is dropped
				// rather than queued.
				rotate(container, event.hasShiftDown() ? -1 : 1, false);
				return false;
			});
		});
	}

	/**
	 * A null screen means rotating from the world, which also requires the plain inventory menu.
	 * Every rotation needs at least two inventory rows, an empty cursor, no drag and the Rotate
	 * channel; any failure clears the queue.
	 */
	private static void rotate(AbstractContainerScreen<?> screen, int direction, boolean enqueue) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || client.gui.screen() != screen || !ProgressionClient.active()
				|| ProgressionClient.progress.inventoryRows() < 2
				|| screen == null && client.player.containerMenu != client.player.inventoryMenu
				|| !(screen == null ? client.player.containerMenu : screen.getMenu()).getCarried().isEmpty()
				|| screen != null && screen.isDragging()
				|| !ClientPlayNetworking.canSend(HotbarPayloads.Rotate.TYPE)) {
			queued = 0;
			return;
		}
		if (pending != 0) {
			// Only steps for the same screen are queued, and the count is clamped to -6..6.
			if (enqueue && rotationScreen == screen) queued = Math.clamp(queued + direction, -6, 6);
			return;
		}
		// Stopping at MAX_VALUE keeps ++sequence from overflowing.
		if (sequence == Integer.MAX_VALUE) return;
		rotationScreen = screen;
		pending = ++sequence;
		ticks = 0;
		AbstractContainerMenu menu = screen == null ? client.player.containerMenu : screen.getMenu();
		// Sends the sequence, container id, menu state id and progression revision along with the
		// direction.
		ClientPlayNetworking.send(new HotbarPayloads.Rotate(
				pending, menu.containerId, menu.getStateId(), ProgressionClient.progress.revision(), direction));
	}

	private static boolean editing(GuiEventListener widget) {
		// Walks nested focus so typing in a deeply focused edit box still counts as editing.
		if (widget instanceof EditBox) return true;
		return widget instanceof ContainerEventHandler parent && editing(parent.getFocused());
	}

	public static Component controls() {
		// "Tab" is shown when the key mapping has not been registered yet.
		return Component.translatable("screen.sanctuary.inventory.rotate_hint",
				key == null ? Component.literal("Tab") : key.getTranslatedKeyMessage());
	}
}
