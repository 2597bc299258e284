/*
 * Drives the client side of the clay workshop: it lists model files from the creation library four
 * per page, turns a chosen or dropped file into a voxel sculpture on a background thread, and
 * sends that sculpture to the server. A load sets busy and bumps a generation counter. Its result
 * is applied on the client thread only if no newer load or close happened and the same menu is
 * still open. Loading or rotating marks the sculpture pending, and containerTick sends it a few
 * ticks later. containerTick also rebuilds the enlarged preview item whenever the sculpture or the
 * clay in slot 0 changes.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.Blaze3D;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.plans.ClayWorkshopMenu;
import fr.ixrerix.sanctuary.plans.CreationLibrary;
import fr.ixrerix.sanctuary.plans.GlbModel;
import fr.ixrerix.sanctuary.plans.Statuary;
import fr.ixrerix.sanctuary.plans.StatuaryEntity;
import fr.ixrerix.sanctuary.plans.StatueVoxelizer;
import fr.ixrerix.sanctuary.plans.VoxelSculpture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class ClayWorkshopScreen extends AbstractContainerScreen<ClayWorkshopMenu> {
	private static final Identifier FRAME = SanctuaryMod.id("container/clay_workshop/frame");
	private static final Identifier SLOT = Identifier.withDefaultNamespace("container/slot");
	private static final Identifier SELECTION = SanctuaryMod.id("hud/hotbar_selection");
	/**
	 * One daemon thread runs every load in turn, shared by all screens, and does not keep the JVM
	 * alive on exit.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Sanctuary clay models");
		t.setDaemon(true);
		return t;
	});
	private List<Path> files = List.of();
	private int page;
	/**
	 * Each load captures ++generation as its token, and removed() bumps it too, so a result whose
	 * token no longer matches is discarded.
	 */
	private int generation;
	private int ticks;
	private boolean busy;
	/**
	 * While pending, ticks counts up to the delayed send; it is reset only when the packet goes
	 * out.
	 */
	private boolean pending;
	private VoxelSculpture source;
	/**
	 * The sculpture and clay snapshot the current preview was built from, compared each tick to
	 * decide whether to rebuild it.
	 */
	private VoxelSculpture previewSource;
	private ItemStack preview = ItemStack.EMPTY;
	private ItemStack lastClay = ItemStack.EMPTY;
	private Component status = text("choose_model");
	private Button rotate;

	public ClayWorkshopScreen(ClayWorkshopMenu menu, Inventory inv, Component title) {
		super(menu, inv, title, 310, 202);
	}

	public static Component text(String key, Object... args) {
		// Every key is prefixed with sanctuary.statuary., so text("ready", name) looks up
		// sanctuary.statuary.ready.
		return Component.translatable("sanctuary.statuary." + key, args);
	}

	public static void register() {
		MenuScreens.register(Statuary.MENU, ClayWorkshopScreen::new);
		StatuaryRenderer.register();
		// Statue tooltips show the model name, the model id with advanced tooltips, and the block
		// name when the stack's hover name differs from it.
		ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> {
			if (!stack.is(Statuary.ITEM))
				return;
			VoxelSculpture sculpture = StatuaryEntity.sculpture(stack);
			if (sculpture != null) {
				if (!stack.getHoverName().getString().equals(Statuary.BLOCK.getName().getString()))
					lines.add(Statuary.BLOCK.getName());
				lines.add(text("model_name", sculpture.name()));
				if (flags.isAdvanced())
					lines.add(Component.literal(sculpture.modelId()));
			}
		});
	}

	@Override
	protected void init() {
		super.init();
		try {
			// If listing fails, files keeps its previous value (an empty list on first open) and
			// the error replaces the status text.
			files = CreationLibrary.files(CreationLibrary.Kind.MODEL);
		} catch (Exception e) {
			status = ModelImportErrors.message(e);
		}
		// Clamps the page to the last one, e.g. 9 files allow pages 0 to 2, so a page of 2 drops
		// to 0 once only 3 files remain. With no files, (-1)/4 is 0 in Java, so the page becomes
		// 0.
		page = Math.min(page, Math.max(0, (files.size() - 1) / 4));
		// Creates at most four buttons for indices page*4 to page*4+3, e.g. page 2 with 9 files
		// shows only index 8.
		for (int i = 0; i < 4; i++) {
			int at = page * 4 + i;
			if (at >= files.size())
				break;
			Path file = files.get(at);
			var label = Component.literal(file.getFileName().toString());
			Button b = addRenderableWidget(Button.builder(label, p -> load(file))
					.bounds(leftPos + 10, topPos + 32 + i * 18, 128, 17).build());
			b.setTooltip(Tooltip.create(label));
		}
		addRenderableWidget(Button.builder(Component.literal("←"), button -> {
			page--;
			// rebuildWidgets reruns init, which reloads the file list and clamps the page again.
			rebuildWidgets();
		}).bounds(leftPos + 10, topPos + 106, 22, 18).build()).active = page > 0;
		addRenderableWidget(Button.builder(text("folder"), button -> folder())
				.bounds(leftPos + 35, topPos + 106, 78, 18).build());
		addRenderableWidget(Button.builder(Component.literal("→"), button -> {
			page++;
			rebuildWidgets();
		}).bounds(leftPos + 116, topPos + 106, 22, 18).build()).active = (page + 1) * 4 < files.size();
		addRenderableWidget(Button.builder(text("refresh"), button -> rebuildWidgets())
				.bounds(leftPos + 10, topPos + 127, 128, 18).build());
		rotate = addRenderableWidget(Button.builder(text("rotate"), button -> {
			if (source != null) {
				// The rotated copy replaces source, and pending makes containerTick resend it.
				// Clicks are ignored while nothing is loaded.
				source = source.rotate();
				pending = true;
			}
		}).bounds(leftPos + 148, topPos + 127, 152, 18).build());
		rotate.active = source != null && !busy;
		rotate.setTooltip(Tooltip.create(text("placement")));
	}

	private void folder() {
		try {
			// The directory is created first so the system file browser always has a folder to
			// open.
			Files.createDirectories(CreationLibrary.directory());
			Blaze3D.openPath(CreationLibrary.directory());
		} catch (Exception e) {
			status = ModelImportErrors.message(e);
		}
	}

	public void load(Path file) {
		// A second load is refused until the running one finishes.
		if (busy)
			return;
		busy = true;
		status = text("working");
		int token = ++generation;
		CompletableFuture.supplyAsync(() -> {
			try {
				var asset = GlbModel.load(file);
				return VoxelSculpture.of(asset.id(), asset.name(), StatueVoxelizer.miniature(asset.faces()));
			} catch (Exception e) {
				// Wrapping keeps the original exception as the cause, which the completion handler
				// unwraps for the error message.
				throw new CompletionException(e);
			}
		}, WORKER).whenComplete((sculpture, error) -> Minecraft.getInstance().execute(() -> {
			// Ignore results from a stale load or after the screen was closed
			if (token != generation || minecraft.gui.screen() != this || minecraft.player == null
					|| minecraft.player.containerMenu != menu)
				return;
			busy = false;
			if (error != null) {
				status = ModelImportErrors.message(error.getCause());
				return;
			}
			// The new sculpture is not sent at once; pending defers the send to containerTick.
			source = sculpture;
			pending = true;
			status = text("ready", sculpture.name());
		}));
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		rotate.active = source != null && !busy;
		// The send happens on the fifth tick after pending is set. Rotations within that window do
		// not reset ticks, so they collapse into one packet carrying the latest source.
		if (pending && ++ticks >= 5) {
			ticks = 0;
			pending = false;
			// The menu id and view token let the server match the packet to the open menu.
			ClientPlayNetworking.send(new ClayWorkshopMenu.Select(menu.containerId, menu.view.token(), source));
		}
		ItemStack clay = menu.getSlot(0).getItem();
		// Source is compared by reference, since every load or rotation yields a new object, and
		// clay by full stack equality.
		if (previewSource != source || !ItemStack.matches(lastClay, clay)) {
			previewSource = source;
			lastClay = clay.copy();
			// material gives null without clay, so the preview falls back to the untinted source
			// and the shape still shows.
			VoxelSculpture colored = ClayWorkshopMenu.material(source, clay);
			preview = source == null ? ItemStack.EMPTY : StatuaryEntity.item(colored == null ? source : colored);
		}
	}

	public void onFilesDrop(List<Path> files) {
		// Only the first dropped path is loaded.
		if (!files.isEmpty())
			load(files.getFirst());
	}

	@Override
	public void removed() {
		generation++;
		super.removed();
	}

	int panelHeight() {
		return imageHeight;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
		g.blitSprite(RenderPipelines.GUI_TEXTURED, FRAME, leftPos, topPos, imageWidth, panelHeight());
		// A grey border one pixel wide around a dark fill forms the preview box.
		g.fill(leftPos + 148, topPos + 23, leftPos + 300, topPos + 92, 0xff8b8b8b);
		g.fill(leftPos + 149, topPos + 24, leftPos + 299, topPos + 91, 0xff373737);
		for (var slot : menu.slots)
			if (slot.x >= 0 && slot.y >= 0)
				g.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT, leftPos + slot.x - 1, topPos + slot.y - 1, 18, 18);
		// Highlights the selected hotbar slot at an 18-pixel pitch, e.g. selected slot 3 puts it
		// at leftPos + 75 - 3 + 54.
		if (minecraft.player != null)
			g.blitSprite(RenderPipelines.GUI_TEXTURED, SELECTION,
					leftPos + ClayWorkshopMenu.HOTBAR_X - 3 + minecraft.player.getInventory().getSelectedSlot() * 18,
					topPos + ClayWorkshopMenu.HOTBAR_Y - 3, 22, 21);
		if (!preview.isEmpty()) {
			g.pose().pushMatrix();
			g.pose().translate(leftPos + 194, topPos + 27);
			// The 16-pixel item is drawn at 3.75 times its size, i.e. 60 pixels.
			g.pose().scale(3.75f, 3.75f);
			g.item(preview, 0, 0);
			g.pose().popMatrix();
		}
		g.text(font, Component.literal("→"), leftPos + 254, topPos + 111, 0xff404040, false);
		// The status wraps at 290 pixels and only two lines are drawn. Longer text shows in full
		// as a tooltip over that area.
		var detail = font.split(status, 290);
		for (int i = 0; i < Math.min(2, detail.size()); i++)
			g.text(font, detail.get(i), leftPos + 10, topPos + 150 + i * font.lineHeight, 0xff404040, false);
		if (detail.size() > 2 && mx >= leftPos + 10 && mx < leftPos + 300 && my >= topPos + 148 && my < topPos + 174)
			g.setTooltipForNextFrame(font, status, mx, my);
		if (files.isEmpty())
			g.text(font, text("empty"), leftPos + 10, topPos + 32, 0xff404040, false);
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
		g.text(font, title, 10, 8, 0xff303030, false);
		g.text(font, text("models"), 10, 22, 0xff404040, false);
		// Centers the input label on x 230, the middle of the 16-pixel input slot at x 222. The
		// output label is right-aligned 10 pixels from the panel edge.
		g.text(font, text("input"), 230 - font.width(text("input")) / 2, 95, 0xff303030, false);
		g.text(font, text("output"), imageWidth - 10 - font.width(text("output")), 95, 0xff303030, false);
	}

	public boolean busy() {
		return busy;
	}

	public VoxelSculpture selected() {
		return source;
	}
}
