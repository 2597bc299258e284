/*
 * Client screen for the clay workshop menu: the player picks a discovered creature or an imported
 * model file, it is turned into a VoxelSculpture off the render thread, and a preview coloured by
 * the material in slot 0 is shown and sent to the server. init builds a paged four-row list, and
 * the two load methods start one job at a time on a single worker thread. Results come back on the
 * client thread through Minecraft.execute and are dropped if the screen has since closed.
 * containerTick rebuilds the palette and preview when the source or material changes, and it sends
 * a Select packet at most once every five ticks. register wires the screen, the statue renderer
 * and the statue item tooltip.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.Blaze3D;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.plans.ClayWorkshopMenu;
import fr.ixrerix.sanctuary.plans.CreationLibrary;
import fr.ixrerix.sanctuary.plans.GlbModel;
import fr.ixrerix.sanctuary.plans.SculpturePalette;
import fr.ixrerix.sanctuary.plans.Statuary;
import fr.ixrerix.sanctuary.plans.StatuaryEntity;
import fr.ixrerix.sanctuary.plans.StatueDiscoveries;
import fr.ixrerix.sanctuary.plans.StatueVoxelizer;
import fr.ixrerix.sanctuary.plans.VoxelSculpture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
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
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ClayWorkshopScreen extends AbstractContainerScreen<ClayWorkshopMenu> {
	private static final Identifier FRAME = SanctuaryMod.id("container/clay_workshop/frame");
	private static final Identifier SLOT = Identifier.withDefaultNamespace("container/slot");
	private static final Identifier SELECTION = SanctuaryMod.id("hud/hotbar_selection");
	/**
	 * One daemon thread, so model jobs run in submission order, one at a time, and never keep the
	 * game process alive on exit.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Sanctuary clay models");
		thread.setDaemon(true);
		return thread;
	});

	public static void register() {
		MenuScreens.register(Statuary.MENU, ClayWorkshopScreen::new);
		StatuaryRenderer.register();
		// For statue items that carry a sculpture, adds the block name only when the stack has
		// been renamed, then the model name, and the raw model id in advanced tooltip mode.
		ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> {
			if (!stack.is(Statuary.ITEM)) return;
			VoxelSculpture sculpture = StatuaryEntity.sculpture(stack);
			if (sculpture != null) {
				if (!stack.getHoverName().getString().equals(Statuary.BLOCK.getName().getString())) {
					lines.add(Statuary.BLOCK.getName());
				}
				lines.add(text("model_name", sculpture.name()));
				if (flags.isAdvanced()) {
					lines.add(Component.literal(sculpture.modelId()));
				}
			}
		});
	}

	/**
	 * True when the list shows imported files, false when it shows creatures.
	 */
	private boolean imported;
	private List<EntityType<?>> animals = List.of();
	private List<Path> files = List.of();
	private int page;
	/**
	 * Counter stamped onto each job; it advances only in the load methods, which busy blocks, and
	 * in removed, so a mismatched stamp means the screen was closed.
	 */
	private int generation;
	/**
	 * Ticks since the last send check, used to throttle Select packets.
	 */
	private int ticks;
	private boolean busy;
	/**
	 * Set whenever the server should be told about a new source, rotation or preview, and cleared
	 * at the next throttled check.
	 */
	private boolean pending;
	/**
	 * previewSource is the source the current preview was built from, compared by reference in
	 * containerTick.
	 */
	private VoxelSculpture source, previewSource;
	private ItemStack preview = ItemStack.EMPTY;
	private ItemStack lastMaterial = ItemStack.EMPTY;
	private SculpturePalette palette;
	/**
	 * Model set seen at the last palette sample, so a resource reload forces a fresh sample.
	 */
	private Object sampledResources;
	private Component status = text("choose_model");
	private Button rotate;

	public ClayWorkshopScreen(ClayWorkshopMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, 310, 202);
	}

	@Override
	protected void init() {
		super.init();
		try {
			// A listing failure only changes the status; files keeps its previous value, empty on
			// first open.
			files = CreationLibrary.files(CreationLibrary.Kind.MODEL);
		} catch (Exception error) {
			status = ModelImportErrors.message(error);
		}
		// Statue ids that fail to parse or name no registered entity type are dropped, and the
		// rest are sorted by display name.
		animals = menu.view.statues().stream().map(Identifier::tryParse).filter(Objects::nonNull)
				.<EntityType<?>>map(id -> BuiltInRegistries.ENTITY_TYPE.getValue(id)).filter(Objects::nonNull)
				.sorted(Comparator.comparing(type -> type.getDescription().getString())).toList();
		int entries = imported ? files.size() : animals.size();
		// Clamps the page to the last one with entries, for example 9 entries give at most page
		// (9-1)/4 = 2; no entries gives page 0.
		page = Math.min(page, Math.max(0, (entries - 1) / 4));
		Button animalsButton = addRenderableWidget(Button.builder(text("animals"),
				button -> { imported = false; page = 0; rebuildWidgets(); })
				.bounds(leftPos + 10, topPos + 19, 62, 16).build());
		// Only the tab that is not currently shown can be pressed.
		animalsButton.active = imported;
		Button importsButton = addRenderableWidget(Button.builder(text("imports"),
				button -> { imported = true; page = 0; rebuildWidgets(); })
				.bounds(leftPos + 74, topPos + 19, 64, 16).build());
		importsButton.active = !imported;
		for (int row = 0; row < 4; row++) {
			// Index is computed per row so each button's action loads its own entry.
			int index = page * 4 + row;
			if (index >= entries) break;
			Component label = imported ? Component.literal(files.get(index).getFileName().toString())
					: animals.get(index).getDescription();
			Button button = addRenderableWidget(Button.builder(label,
					press -> {
						if (imported) load(files.get(index));
						else load(animals.get(index));
					}).bounds(leftPos + 10, topPos + 36 + row * 17, 128, 17).build());
			button.setTooltip(Tooltip.create(label));
		}
		Button previous = addRenderableWidget(Button.builder(Component.literal("←"), button -> {
			page--; rebuildWidgets();
		}).bounds(leftPos + 10, topPos + 106, 22, 18).build());
		previous.active = page > 0;
		addRenderableWidget(Button.builder(text("folder"), button -> folder())
				.bounds(leftPos + 35, topPos + 106, 78, 18).build());
		Button next = addRenderableWidget(Button.builder(Component.literal("→"), button -> {
			page++; rebuildWidgets();
		}).bounds(leftPos + 116, topPos + 106, 22, 18).build());
		// Enabled only when entries remain past this page, for example page 1 with 9 entries: 8 <
		// 9, so next is active.
		next.active = page * 4 + 4 < entries;
		// rebuildWidgets reruns init, which rereads the file listing and the statue list.
		addRenderableWidget(Button.builder(text("refresh"), button -> rebuildWidgets())
				.bounds(leftPos + 10, topPos + 127, 128, 18).build());
		rotate = addRenderableWidget(Button.builder(text("rotate"),
				button -> { if (source != null) { source = source.rotate(); pending = true; } })
				.bounds(leftPos + 148, topPos + 127, 152, 18).build());
		rotate.active = source != null && !busy;
		rotate.setTooltip(Tooltip.create(text("placement")));
	}

	private void folder() {
		try {
			Files.createDirectories(CreationLibrary.directory());
			Blaze3D.openPath(CreationLibrary.directory());
		} catch (Exception error) {
			status = ModelImportErrors.message(error);
		}
	}

	public void load(Path file) {
		// Ignored while a job runs, so at most one job per screen is in flight.
		if (busy) return;
		busy = true;
		status = text("working");
		int current = ++generation;
		CompletableFuture.supplyAsync(() -> {
				try {
					GlbModel.Asset asset = GlbModel.load(file);
					return VoxelSculpture.of(asset.id(), asset.name(), StatueVoxelizer.miniature(asset.faces()));
				} catch (Exception error) {
					// Wrapped so the handler below receives the original failure through
					// getCause().
					throw new CompletionException(error);
				}
			}, WORKER).whenComplete((sculpture, error) -> Minecraft.getInstance().execute(() -> {
				// Drops results when the screen was closed or replaced, or the player's open menu
				// is no longer this one.
				if (current != generation || minecraft.gui.screen() != this
						|| minecraft.player == null || minecraft.player.containerMenu != menu) return;
				busy = false;
				if (error != null) {
					status = ModelImportErrors.message(error.getCause());
					return;
				}
				source = sculpture;
				pending = true;
				status = text("ready", sculpture.name());
			}));
	}

	public void load(EntityType<?> type) {
		String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
		// Only creatures in the menu's statue list can be sculpted.
		if (busy || !menu.view.statues().contains(id)) return;
		try {
			Entity entity = type.create(minecraft.level, EntitySpawnReason.MOB_SUMMONED);
			if (entity == null) throw new IllegalArgumentException("unsupported_model");
			entity.setId(-2147483523);
			entity.setPos(minecraft.player.position());
			// Entity creation and face capture run here on the calling thread; only voxelizing
			// runs on the worker.
			List<StatueVoxelizer.Face> faces = StatueModels.capture(entity);
			String name = type.getDescription().getString();
			// busy is set only after capture succeeds, so a capture failure caught below leaves
			// the screen free for another try.
			busy = true;
			status = text("working");
			int current = ++generation;
			CompletableFuture.supplyAsync(() -> VoxelSculpture.of(StatueDiscoveries.modelId(id), name,
							StatueVoxelizer.miniature(faces)), WORKER)
					.whenComplete((sculpture, error) -> minecraft.execute(() -> {
						if (current != generation || minecraft.gui.screen() != this
								|| minecraft.player == null || minecraft.player.containerMenu != menu) return;
						busy = false;
						if (error != null) {
							SanctuaryMod.LOGGER.warn("Unable to sculpt creature {}", id, error);
							status = text("animal_error");
							return;
						}
						source = sculpture;
						pending = true;
						status = text("ready", name);
					}));
		} catch (Exception error) {
			SanctuaryMod.LOGGER.warn("Unable to capture creature {}", id, error);
			status = text("animal_error");
		}
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		rotate.active = source != null && !busy;
		ItemStack input = menu.getSlot(0).getItem();
		BlockStateModelSet materialModels = minecraft.getModelManager().getBlockStateModelSet();
		// The material counts as changed when the item or its components differ, or when the block
		// model set object was replaced.
		boolean materialChanged = !ItemStack.isSameItemSameComponents(lastMaterial, input)
				|| sampledResources != materialModels;
		if (previewSource != source || materialChanged) {
			previewSource = source;
			lastMaterial = input.copy();
			sampledResources = materialModels;
			// Resampled only on material change; a null palette means the preview shows the bare
			// source and the status asks for a material.
			if (materialChanged) palette = SculptureMaterialSampler.sample(input);
			VoxelSculpture appearance = source == null ? null
					: palette == null ? source : ClayWorkshopMenu.appearance(source, input.getItem(), palette);
			preview = appearance == null ? ItemStack.EMPTY : StatuaryEntity.item(appearance);
			pending = true;
			if (source != null && !busy) {
				// The status is updated only when a sculpture is loaded and no job is running, so
				// it does not overwrite a "working" message.
				status = palette == null ? text("choose_material") : input.is(Items.CLAY)
						? text("clay_ready") : text("material_ready", input.getHoverName());
			}
		}
		// True when the server's output slot no longer matches the local preview, which triggers a
		// resend even without pending.
		boolean outputChanged = source != null && palette != null
				&& !ItemStack.matches(preview, menu.getSlot(1).getItem());
		// The counter runs every tick, but a check happens only after five ticks with something to
		// send; pending clears even when no packet can go out.
		if (++ticks >= 5 && (pending || outputChanged)) {
			ticks = 0;
			pending = false;
			if (source != null && palette != null) {
				// The packet carries the container id and the view token along with the source,
				// material item and palette.
				ClientPlayNetworking.send(new ClayWorkshopMenu.Select(menu.containerId,
						menu.view.token(), source, input.getItem(), palette));
			}
		}
	}

	public void onFilesDrop(List<Path> paths) {
		// Only the first dropped path is loaded, and load ignores it while busy.
		if (!paths.isEmpty()) load(paths.getFirst());
	}

	@Override
	public void removed() {
		// Advancing the generation makes any job still running discard its result when it
		// completes.
		generation++;
		super.removed();
	}

	int panelHeight() { return imageHeight; }

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, FRAME, leftPos, topPos, imageWidth, panelHeight());
		graphics.fill(leftPos + 148, topPos + 23, leftPos + 300, topPos + 92, 0xff8b8b8b);
		graphics.fill(leftPos + 149, topPos + 24, leftPos + 299, topPos + 91, 0xff373737);
		for (Slot slot : menu.slots) {
			// Slots with negative coordinates get no slot background.
			if (slot.x < 0 || slot.y < 0) continue;
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT, leftPos + slot.x - 1, topPos + slot.y - 1, 18, 18);
		}
		if (minecraft.player != null) {
			// Each hotbar slot is 18 pixels wide, so the selection frame moves 18 pixels per
			// selected index from the first slot.
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SELECTION,
					leftPos + 75 - 3 + minecraft.player.getInventory().getSelectedSlot() * 18,
					topPos + 176 - 3, 22, 21);
		}
		if (!preview.isEmpty()) {
			graphics.pose().pushMatrix();
			graphics.pose().translate(leftPos + 194, topPos + 27);
			// Scales the 16 pixel item to 60 pixels inside the dark preview box.
			graphics.pose().scale(3.75F, 3.75F);
			graphics.item(preview, 0, 0);
			graphics.pose().popMatrix();
		}
        graphics.text(font, Component.literal("→"), leftPos + 254, topPos + 111, 0xff404040, false);
        // The status wraps to 290 pixels and at most two lines are drawn.
        List<FormattedCharSequence> lines = font.split(status, 290);
        for (int index = 0; index < Math.min(2, lines.size()); index++) {
            graphics.text(font, lines.get(index), leftPos + 10, topPos + 150 + index * font.lineHeight,
                    0xff404040, false);
        }
        // When the status needs more than two lines, hovering the status area shows the full text
        // as a tooltip.
        if (lines.size() > 2 && mouseX >= leftPos + 10 && mouseX < leftPos + 300
                && mouseY >= topPos + 148 && mouseY < topPos + 174) {
            graphics.setTooltipForNextFrame(font, status, mouseX, mouseY);
        }
        // The empty or no-animals message appears where the list rows would be, wrapped to the
        // list width of 128 pixels.
        if (imported ? files.isEmpty() : animals.isEmpty()) {
            List<FormattedCharSequence> empty = font.split(text(imported ? "empty" : "no_animals"), 128);
            for (int index = 0; index < Math.min(6, empty.size()); index++) {
                graphics.text(font, empty.get(index), leftPos + 10, topPos + 38 + index * font.lineHeight,
                        0xff404040, false);
            }
        }
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		graphics.text(font, title, 10, 8, 0xff303030, false);
		// Centres the input label on x = 230 and right-aligns the output label 10 pixels from the
		// panel's right edge.
		graphics.text(font, text("input"), 230 - font.width(text("input")) / 2, 95, 0xff303030, false);
		graphics.text(font, text("output"), imageWidth - 10 - font.width(text("output")), 95, 0xff303030, false);
	}

	public static Component text(String key, Object... arguments) {
		// Every key is prefixed with "sanctuary.statuary.", for example "ready" becomes
		// "sanctuary.statuary.ready".
		return Component.translatable("sanctuary.statuary." + key, arguments);
	}

	ItemStack preview() { return preview; }
	public boolean busy() { return busy; }
	public VoxelSculpture selected() { return source; }
}
