/*
 * Reshapes the vanilla player inventory screen while SanctuaryInventoryClient reports the mode
 * active. The head of init sets a 208-wide window and a height chosen by the visible row count,
 * and the tail of init moves every menu slot into the custom layout. The background and label
 * hooks then replace vanilla drawing outright. The visible row count, clamped to 1..6, is the
 * shared state: it picks the texture and height and decides which storage rows are pushed
 * off-screen. Slots are moved only when the menu reports exactly 18 in-range overflow slots;
 * otherwise they keep vanilla's positions.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.client.InventoryHotbarVisual;
import fr.ixrerix.sanctuary.client.SanctuaryInventoryClient;
import fr.ixrerix.sanctuary.client.SanctuaryInventoryScreen;
import fr.ixrerix.sanctuary.inventory.SanctuaryExtendedInventoryMenu;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryScreen.class)
abstract class InventoryScreenMixin {
	/**
	 * Used as the window width, the texture sample width and the width of the drop shadow.
	 */
	@Unique private static final int SANCTUARY_WIDTH = 208;
	/**
	 * Every texture is sampled against a 240-pixel-tall canvas; the blit takes only its top
	 * imageHeight rows.
	 */
	@Unique private static final int TEXTURE_CANVAS_HEIGHT = 240;
	@Unique private static final int BANK_X = 23;
	@Unique private static final int BANK_Y = 122;
	@Unique private static final int BANK_ROW_STEP = 18;
	@Unique private static final int HOTBAR_X = 13;
	@Unique private static final int HOTBAR_SLOT_X = 15;
	@Unique private static final int HOTBAR_COLUMN_STEP = 20;
	/**
	 * A far negative coordinate; the background loop and the shift-drag mixin both skip slots with
	 * negative x or y, so hidden rows are neither drawn nor dragged over.
	 */
	@Unique private static final int HIDDEN_SLOT = -10_000;
	@Unique private static final Identifier HOTBAR_SELECTION_SPRITE = Identifier.withDefaultNamespace("hud/hotbar_selection");
	@Unique private static final Identifier SLOT_SPRITE = Identifier.withDefaultNamespace("container/slot");
	@Unique private static final Identifier HOTBAR_TEXTURE = Identifier.withDefaultNamespace("hud/hotbar");
	@Unique private static final Identifier[] INVENTORY_TEXTURES = {SanctuaryMod.id("textures/gui/inventory/inventory_1.png"), SanctuaryMod.id("textures/gui/inventory/inventory_2.png"), SanctuaryMod.id("textures/gui/inventory/inventory_3.png"), SanctuaryMod.id("textures/gui/inventory/inventory_4.png"), SanctuaryMod.id("textures/gui/inventory/inventory_5.png"), SanctuaryMod.id("textures/gui/inventory/inventory_6.png")};
	/**
	 * Indexed by visibleRows - 1 in step with INVENTORY_TEXTURES, so both arrays must keep six
	 * entries; for example, 3 rows gives height 195 and inventory_3.png.
	 */
	@Unique private static final int[] INVENTORY_HEIGHTS = {158, 177, 195, 214, 230, 240};

	@Shadow private float xMouse;
	@Shadow private float yMouse;
	/**
	 * Written only at the head of init while the mode is active, and read by the height lookup,
	 * the row placement and the background.
	 */
	@Unique private int sanctuary$visibleRows = 1;

	@Inject(method = "init", at = @At("HEAD"))
	private void sanctuary$resizeInventory(final CallbackInfo ci) {
		if (!SanctuaryInventoryClient.active()) {
			return;
		}
		// The clamp keeps the array lookups in range; a reported 0 becomes 1 and a reported 9
		// becomes 6.
		this.sanctuary$visibleRows = Math.max(1, Math.min(SanctuaryInventoryClient.visibleRows(), 6));
		final var canvas = (AbstractContainerScreenAccessor) this;
		canvas.sanctuary$setImageWidth(SANCTUARY_WIDTH);
		// Set before the rest of init runs, so everything init derives from the image size sees
		// the Sanctuary dimensions.
		canvas.sanctuary$setImageHeight(this.sanctuary$imageHeight());
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void sanctuary$placeInventorySlots(final CallbackInfo ci) {
		if (!SanctuaryInventoryClient.active()) {
			return;
		}
		final InventoryScreen screen = (InventoryScreen) (Object) this;
		final var menu = screen.getMenu();
		final var extended = (SanctuaryExtendedInventoryMenu) menu;
		final int overflowStart = extended.sanctuary$overflowStart();
		final int overflowEnd = extended.sanctuary$overflowEnd();
		final int expectedOverflowSlots = 18;
		// The 18 overflow slots are two rows of nine, placed by the last loop as logical rows 4
		// and 5; any other count leaves the layout untouched.
		if (extended.sanctuary$hasExtendedInventory()
				&& overflowStart >= 0
				&& overflowEnd <= menu.slots.size()
				&& overflowEnd - overflowStart == expectedOverflowSlots) {
			// In the vanilla player menu, slot 0 is the crafting result, 1–4 the 2x2 grid, 5–8
			// armor, 9–35 main storage, 36–44 the hotbar and 45 the offhand.
			move(menu.slots.get(0), 181, 40);
			for (int index = 1; index < 5; index++) {
				final int cell = index - 1;
				// Cells 0..3 fill a 2x2 grid; index 4 is cell 3, which lands at (131, 49).
				move(menu.slots.get(index), 113 + (cell % 2) * 18, 31 + (cell / 2) * 18);
			}
			for (int index = 5; index < 9; index++) {
				// Armor goes in one column at x 10, with y at 24, 42, 60 and 78.
				move(menu.slots.get(index), 10, 24 + (index - 5) * 18);
			}
			move(menu.slots.get(45), 78, 78);
			final int accessories = extended.sanctuary$accessoryStart();
			if (accessories >= 0) {
				// Accessories stack bottom-up above the offhand at (78, 78): i = 0 sits at y 60
				// and i = 2 at y 24, which matches the frames drawn in the background.
				for (int i = 0; i < 3; i++) move(menu.slots.get(accessories + i), 78, 24 + (2 - i) * 18);
			}
			// The hotbar is logical row 0 and uses the wider hotbar column spacing.
			for (int column = 0; column < 9; column++) placeRowSlot(menu.slots.get(36 + column), 0, column, true);
			// Main storage fills logical rows 1–3; index 9 is row 1 column 0, and index 35 is row
			// 3 column 8.
			for (int index = 9; index < 36; index++) placeRowSlot(menu.slots.get(index), 1 + (index - 9) / 9, (index - 9) % 9, false);
			for (int index = overflowStart; index < overflowEnd; index++) {
				placeRowSlot(menu.slots.get(index), 4 + (index - overflowStart) / 9, (index - overflowStart) % 9, false);
			}
		}
	}

	/**
	 * Draws the whole background each frame and then cancels, so vanilla's background is never
	 * drawn.
	 */
	@Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
	private void sanctuary$drawInventoryWindow(
			final GuiGraphicsExtractor graphics,
			final int mouseX,
			final int mouseY,
			final float tickDelta,
			final CallbackInfo ci
	) {
		if (!SanctuaryInventoryClient.active()) {
			return;
		}
		final InventoryScreen screen = (InventoryScreen) (Object) this;
		final Minecraft minecraft = Minecraft.getInstance();
		final var canvas = (AbstractContainerScreenAccessor) this;
		final int leftPos = canvas.sanctuary$getLeftPos();
		final int topPos = canvas.sanctuary$getTopPos();
		final int imageHeight = this.sanctuary$imageHeight();

		screen.extractTransparentBackground(graphics);
		// A translucent black shadow offset 3 pixels down and right of the window.
		graphics.fill(leftPos + 3, topPos + 3, leftPos + SANCTUARY_WIDTH + 3, topPos + imageHeight + 3, 0xA0000000);
		graphics.blit(
				RenderPipelines.GUI_TEXTURED,
				INVENTORY_TEXTURES[this.sanctuary$visibleRows - 1],
				leftPos,
				topPos,
				0.0F,
				0.0F,
				SANCTUARY_WIDTH,
				imageHeight,
				SANCTUARY_WIDTH,
				TEXTURE_CANVAS_HEIGHT
		);
		// A flat grey panel from y 120 down, under the header label at y 109; storage slot frames
		// are drawn on top of it.
		graphics.fill(leftPos + 5, topPos + 120, leftPos + SANCTUARY_WIDTH - 5, topPos + imageHeight - 4, 0xFFC6C6C6);

		for (final Slot slot : screen.getMenu().slots) {
			// Because && binds tighter than ||, this means main-inventory slots 9–35, or any slot
			// from the overflow container.
			final boolean storage = slot.container == minecraft.player.getInventory()
					&& slot.getContainerSlot() >= 9 && slot.getContainerSlot() < 36
					|| slot.container instanceof SanctuaryOverflowContainer;
			// Hidden rows have negative x and are skipped; y >= 120 limits the frames to the
			// storage area.
			if (storage && slot.x >= 0 && slot.y >= 120) {
				graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_SPRITE, leftPos + slot.x - 1, topPos + slot.y - 1, 18, 18);
			}
		}

		final int accessories = ((SanctuaryExtendedInventoryMenu) screen.getMenu()).sanctuary$accessoryStart();
		if (accessories >= 0) {
			// Each icon shares index i with its slot, so egg is the bottom slot and cosmetics the
			// top.
			final String[] icons = {"egg", "cape", "cosmetics"};
			for (int i = 0; i < 3; i++) {
				final int x = leftPos + 78;
				final int y = topPos + 24 + (2 - i) * 18;
				graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_SPRITE, x - 1, y - 1, 18, 18);
				if (!screen.getMenu().getSlot(accessories + i).hasItem()) {
					sanctuary$drawEmptySlotIcon(graphics, SanctuaryMod.id("textures/gui/inventory/" + icons[i] + ".png"), x, y);
				}
			}
		}

		if (minecraft.player != null) {
			// This is the same hotbar row index that placeRowSlot computes, so the hotbar texture
			// lines up with the hotbar slots; it is drawn 2 pixels above their y.
			final int hotbarRow = SanctuaryInventoryClient.bankIndex(
					SanctuaryInventoryClient.physicalRow(0),
					this.sanctuary$visibleRows
			);
			final int hotbarY = topPos + InventoryHotbarVisual.y(hotbarRow, hotbarRow) - 2;
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_TEXTURE, leftPos + HOTBAR_X, hotbarY, InventoryHotbarVisual.WIDTH, InventoryHotbarVisual.HEIGHT);
			// The highlight moves 20 pixels per selected slot, matching the hotbar slot spacing;
			// selected slot 3 lands at leftPos + 72.
			graphics.blitSprite(
					RenderPipelines.GUI_TEXTURED,
					HOTBAR_SELECTION_SPRITE,
					leftPos + HOTBAR_X - 1 + minecraft.player.getInventory().getSelectedSlot() * HOTBAR_COLUMN_STEP,
					hotbarY - 1,
					24,
					23
			);
		}
		if (minecraft.player != null) {
			// The player model is drawn in the box from (31, 25) to (74, 94) and follows the
			// stored mouse position.
			InventoryScreen.extractEntityInInventoryFollowsMouse(
					graphics,
					leftPos + 31,
					topPos + 25,
					leftPos + 74,
					topPos + 94,
					24,
					0.0625F,
					this.xMouse,
					this.yMouse,
					minecraft.player
			);
		}
		minecraft.gui.hud.extractDeferredSubtitles();
		// Cancelling here skips the rest of vanilla's background method.
		ci.cancel();
	}

	/**
	 * Replaces vanilla's labels with three fixed ones; the bank header at y 109 sits just above
	 * the storage panel that starts at y 120.
	 */
	@Inject(method = "extractLabels", at = @At("HEAD"), cancellable = true)
	private void sanctuary$drawInventoryLabels(
			final GuiGraphicsExtractor graphics,
			final int mouseX,
			final int mouseY,
			final CallbackInfo ci
	) {
		if (!SanctuaryInventoryClient.active()) {
			return;
		}
		final Minecraft minecraft = Minecraft.getInstance();
		graphics.text(minecraft.font, Component.translatable("screen.sanctuary.inventory.equipment"), 8, 7, 0xFF303030, false);
		graphics.text(minecraft.font, Component.translatable("screen.sanctuary.inventory.crafting"), 110, 7, 0xFF303030, false);
		graphics.text(minecraft.font, SanctuaryInventoryClient.header(), 8, 109, 0xFF303030, false);
		ci.cancel();
	}

	@Unique
	private int sanctuary$imageHeight() {
		// Throws for a row count outside 1..6, which the clamp in init prevents.
		return INVENTORY_HEIGHTS[this.sanctuary$visibleRows - 1];
	}

	@Unique
	private void placeRowSlot(final Slot slot, final int logicalRow, final int column, final boolean hotbar) {
		final int visualRow = SanctuaryInventoryClient.physicalRow(logicalRow);
		// With 3 visible rows, a logical row whose physical row is 4 is moved off-screen.
		if (visualRow >= this.sanctuary$visibleRows) {
			move(slot, HIDDEN_SLOT, HIDDEN_SLOT);
			return;
		}
		final int x = hotbar ? HOTBAR_SLOT_X + column * HOTBAR_COLUMN_STEP : BANK_X + column * BANK_ROW_STEP;
		final int hotbarRow = SanctuaryInventoryClient.bankIndex(SanctuaryInventoryClient.physicalRow(0), this.sanctuary$visibleRows);
		move(slot, x, InventoryHotbarVisual.y(
				SanctuaryInventoryClient.bankIndex(visualRow, this.sanctuary$visibleRows),
				hotbarRow
		));
	}

	@Unique
	private static void move(final Slot slot, final int x, final int y) {
		// Slot x and y are final fields, so they are written through the accessor.
		final var position = (SlotPositionAccessor) slot;
		position.sanctuary$setX(x);
		position.sanctuary$setY(y);
	}

	@Unique
	private static void sanctuary$drawEmptySlotIcon(final GuiGraphicsExtractor graphics, final Identifier texture, final int x, final int y) {
		// Draws the whole 16x16 texture over the slot's item area.
		graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
	}

	@Redirect(method = {"init", "containerTick"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;hasInfiniteMaterials()Z"))
	private boolean sanctuary$keepPersonalInventory(final LocalPlayer player) {
		return !((Object) this instanceof SanctuaryInventoryScreen) && player.hasInfiniteMaterials();
	}
}
