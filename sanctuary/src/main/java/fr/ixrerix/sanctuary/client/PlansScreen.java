/*
 * A client GUI screen with two modes: a plan control panel opened over a parent screen, and a
 * workshop catalogue opened through workshop() with no parent. Every widget is rebuilt from the
 * screen's fields on each init. The fields tab, statueSettings, materialList and cataloguePage
 * decide whether plan, statue or catalogue fills the scrollable vertical layout. Button actions
 * change those fields and then call rebuildWidgets, so the fields, not the widgets, hold the real
 * state. tick keeps the screen in step with PlanHistory, MetatableClient and PlanClient, and the
 * nested ModelPicker writes a chosen entity id back into model.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.Blaze3D;

import fr.ixrerix.sanctuary.plans.BuildPlan;
import fr.ixrerix.sanctuary.plans.ConstructionCatalog;
import fr.ixrerix.sanctuary.plans.CreationLibrary;
import fr.ixrerix.sanctuary.plans.PlanPayload;
import fr.ixrerix.sanctuary.plans.SchematicIO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;

public final class PlansScreen extends Screen {
	private final Screen parent;
	/**
	 * Fixed at construction; true selects the tabbed catalogue, false the controls for the current
	 * PlanClient.plan.
	 */
	private final boolean workshop;
	/**
	 * Entity under the crosshair when the screen was created, captured once; statue settings offer
	 * it as a source when MetatableClient knows its type.
	 */
	private final Entity target;
	/**
	 * Holds a catalogue tab name, "plan" in control mode, or "models" while ModelPicker is open;
	 * any name not handled in catalogue is matched against ConstructionCatalog entry categories.
	 */
	private String tab;
	/**
	 * Entity type id typed or picked for statues; replaced in the constructor by the held spawn
	 * egg's type.
	 */
	private String model = "minecraft:creeper";
	/**
	 * Kept as raw text and parsed only when generating, where values outside 4..96 become a
	 * height_error status.
	 */
	private String heightText = "32";
	private String palette = "all";
	/**
	 * When true, plan shows the material list instead of the placement controls.
	 */
	private boolean materialList;
	/**
	 * Zero-based page of the catalogue grid, clamped against the card count on each rebuild.
	 */
	private int cataloguePage;
	/**
	 * Last PlanHistory revision seen by tick; any difference triggers a rebuild.
	 */
	private int historyRevision;
	private boolean statueSettings;
	private boolean externalModels;
	/**
	 * When non-null, statue settings generate from this file instead of from the model id.
	 */
	private Path importedModel;
	/**
	 * Creative-mode snapshot taken at init; tick compares it with the live value to decide on a
	 * rebuild.
	 */
	private boolean creativeControls;
	/**
	 * Set only when plan adds the paste button, so tick can update its active state without a
	 * rebuild.
	 */
	private Button buildButton;

	/**
	 * Opens the control panel; onClose returns to parent.
	 */
	public PlansScreen(Screen parent) {
		this(parent, false);
	}

	/**
	 * With no parent, onClose leaves the workshop and sets a null screen.
	 */
	public static PlansScreen workshop() {
		return new PlansScreen(null, true);
	}

	public boolean isWorkshop() {
		return workshop;
	}

	private PlansScreen(Screen parent, boolean workshop) {
		super(PlanClient.label(workshop ? "workshop_title" : "controls_title"));
		this.parent = parent;
		this.workshop = workshop;
		tab = workshop ? "recent" : "plan";
		var mc = Minecraft.getInstance();
		// Null unless the crosshair is on an entity.
		target = mc.hitResult instanceof EntityHitResult hit ? hit.getEntity() : null;
		// A spawn egg in the main hand preselects its entity type as the statue model.
		if (mc.player != null && mc.player.getMainHandItem().getItem() instanceof SpawnEggItem) {
			model = BuiltInRegistries.ENTITY_TYPE
					.getKey(SpawnEggItem.getType(mc.player.getMainHandItem())).toString();
		}
	}

	@Override
	protected void init() {
		creativeControls = minecraft.player != null && minecraft.player.isCreative();
		// Cleared so tick never touches a paste button from the previous widget set.
		buildButton = null;
		if (PlanClient.plan != null) PlanClient.refresh();
		// Example: workshop at screen width 500 gives min(650, 476) = 476 wide, and x = 12 centres
		// it.
		int w = Math.min(workshop ? 650 : 450, width - 24);
		int x = (width - w) / 2;
		if (workshop) {
			var tabs = LinearLayout.vertical().spacing(3);
			var first = tabs.addChild(LinearLayout.horizontal().spacing(3));
			var second = tabs.addChild(LinearLayout.horizontal().spacing(3));
			int index = 0;
			for (var name : List.of("recent", "statue", "machines", "buildings", "infrastructure", "decoration",
					"library")) {
				// The first four tabs go in the top row and the other three below; (w - 9) / 4
				// takes off three 3-pixel gaps, so w = 476 gives 116-pixel buttons.
				var row = index++ < 4 ? first : second;
				var b = row.addChild(Button.builder(PlanClient.label("tab." + name), p -> {
					tab = name;
					cataloguePage = 0;
					statueSettings = false;
					materialList = false;
					rebuildWidgets();
				}).width((w - 9) / 4).build());
				// The current tab's button is disabled to mark it as selected.
				b.active = !name.equals(tab);
			}
			tabs.setPosition(x, 29);
			tabs.arrangeElements();
			tabs.visitWidgets(this::addRenderableWidget);
		}
		var layout = LinearLayout.vertical().spacing(6);
		// Workshop mode shows statue settings only after a statue card chose them; otherwise every
		// tab goes through catalogue.
		if (!workshop) plan(layout, w);
		else if (tab.equals("statue") && statueSettings) statue(layout, w);
		else catalogue(layout, w);
		if (workshop && PlanClient.plan != null) {
			button(layout, "keep_project", w, this::onClose);
			button(layout, "clear", w, () -> {
				PlanClient.clear();
				onClose();
			}).active = !PlanClient.busy;
		}
		// The scroll area fills the space between header and footer; for example height 300 in
		// workshop mode gives 170, with 32 as the floor.
		var scroll = new ScrollableLayout(minecraft, layout, Math.max(32, height - (workshop ? 130 : 110)),
				ScrollableLayout.ReserveStrategy.RIGHT);
		scroll.setPosition(x, workshop ? 80 : 32);
		scroll.arrangeElements();
		scroll.visitWidgets(this::addRenderableWidget);
		addRenderableWidget(Button.builder(PlanClient.label(workshop ? "close_workshop" : "continue_building"),
				b -> onClose()).bounds(x, height - 27, w, 20).build());
	}

	@Override
	public void tick() {
		// Runs before the availability checks so a history change shows up as soon as it happens.
		if (workshop && historyRevision != PlanHistory.revision()) {
			historyRevision = PlanHistory.revision();
			rebuildWidgets();
		}
		// The workshop closes itself once MetatableClient is no longer available; onClose then
		// calls leave.
		if (workshop && !MetatableClient.available()) {
			onClose();
			return;
		}
		// The control panel has nothing to show once the plan is cleared.
		if (!workshop && PlanClient.plan == null) {
			onClose();
			return;
		}
		// Rebuilding when the game mode changes adds or removes the creative-only paste button.
		if (!workshop && creativeControls != (minecraft.player != null && minecraft.player.isCreative()))
			rebuildWidgets();
		if (buildButton != null) buildButton.active = canBuild();
	}

	/**
	 * Paste needs creative mode, a plan with an origin, no pending work or upload, and a server
	 * that accepts PlanPayload.
	 */
	private boolean canBuild() {
		return minecraft.player != null && minecraft.player.isCreative() && PlanClient.plan != null
				&& PlanClient.origin != null && !PlanClient.busy && !PlanClient.uploading()
				&& ClientPlayNetworking.canSend(PlanPayload.TYPE);
	}

	/**
	 * The plan, origin and level are captured first; the confirm callback pastes only if all three
	 * are unchanged and canBuild still holds, otherwise it returns to this screen.
	 */
	private void confirmBuild() {
		if (!canBuild()) return;
		var selected = PlanClient.plan;
		var origin = PlanClient.origin;
		var level = minecraft.level;
		minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
			if (confirmed && canBuild() && PlanClient.plan == selected && origin.equals(PlanClient.origin)
					&& minecraft.level == level) {
				PlanClient.paste();
				onClose();
			} else minecraft.gui.setScreen(this);
		}, PlanClient.label("paste_confirm"),
				PlanClient.label("paste_detail", selected.cells().size(), origin.getX(), origin.getY(), origin.getZ())));
	}

	/**
	 * One catalogue entry: plan drives a block thumbnail, egg an entity preview, action is the
	 * button label key, and choose runs on click.
	 */
	private record Card(Component name, Component detail, BuildPlan plan, ItemStack egg, String action,
			Runnable choose) {
	}

	/**
	 * Collects cards for the current tab, then lays out one page of them in a grid with a pager.
	 */
	private void catalogue(LinearLayout l, int w) {
		// Library cards carry no plan, so their paths are kept here to read a thumbnail later;
		// record equality works because each card holds its own lambda.
		var libraryPaths = new HashMap<Card, Path>();
		var cards = new ArrayList<Card>();
		if (tab.equals("recent")) {
			text(l, "recent_help", w);
			for (var p : PlanHistory.entries())
				cards.add(new Card(Component.literal(p.name()), PlanClient.label("completed_plan"), p, null,
						"choose_plan", () -> PlanHistory.choose(p)));
			if (cards.isEmpty()) text(l, "recent_empty", w);
		} else if (tab.equals("statue")) {
			// Switching between native and imported models resets the page because the card lists
			// differ.
			button(l, externalModels ? "native_models" : "imported_models", w, () -> {
				externalModels = !externalModels;
				cataloguePage = 0;
				rebuildWidgets();
			});
			if (externalModels) {
				text(l, "model_files_help", w);
				button(l, "folder", w, () -> {
					try {
						Files.createDirectories(PlanClient.directory());
						Blaze3D.openPath(PlanClient.directory());
					} catch (Exception e) {
						PlanClient.status = PlanClient.label("error", e.getMessage());
					}
				});
				button(l, "refresh", w, () -> rebuildWidgets());
				// A failed listing is shown as error text instead of closing the screen.
				try {
					for (var file : CreationLibrary.files(CreationLibrary.Kind.MODEL))
						cards.add(new Card(Component.literal(file.getFileName().toString()),
								PlanClient.label("imported_model"), null, null, "configure",
								() -> chooseModel(file)));
				} catch (Exception e) {
					text(l, "error", w, e.getMessage());
				}
				if (cards.isEmpty()) text(l, "empty_models", w);
			} else {
				text(l, "statue_catalogue_help", w);
				// Statue cards come only from spawn egg items whose entity type MetatableClient
				// knows.
				for (var item : BuiltInRegistries.ITEM) {
					if (!(item instanceof SpawnEggItem)) continue;
					var egg = item.getDefaultInstance();
					var type = SpawnEggItem.getType(egg);
					String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
					if (!MetatableClient.knows(type)) continue;
					cards.add(new Card(type.getDescription(), PlanClient.label("statue_card"), null, egg,
							"configure", () -> {
								importedModel = null;
								model = id;
								statueSettings = true;
								rebuildWidgets();
							}));
				}
				// Sorted by display name, since registry order is not alphabetical.
				cards.sort(Comparator.comparing(c -> c.name().getString()));
				if (cards.isEmpty()) text(l, "no_discovered_statues", w);
			}
		} else if (tab.equals("library")) {
			text(l, "library_help", w);
			button(l, "folder", w, () -> {
				try {
					Files.createDirectories(PlanClient.directory());
					Blaze3D.openPath(PlanClient.directory());
				} catch (Exception e) {
					PlanClient.status = PlanClient.label("error", e.getMessage());
				}
			});
			button(l, "refresh", w, () -> rebuildWidgets());
			try {
				var files = CreationLibrary.files(CreationLibrary.Kind.SCHEMATIC);
				for (var file : files) {
					var card = new Card(Component.literal(file.getFileName().toString()),
							PlanClient.label("imported_plan"), null, null, "choose_plan",
							() -> PlanClient.load(file));
					cards.add(card);
					libraryPaths.put(card, file);
				}
				if (cards.isEmpty()) text(l, "empty_library", w);
			} catch (Exception e) {
				text(l, "error", w, e.getMessage());
			}
		} else {
			// Every entry's factory is called on each rebuild to get a plan for the thumbnail and
			// dimensions.
			for (var entry : ConstructionCatalog.ENTRIES)
				if (entry.category().equals(tab))
					cards.add(new Card(PlanClient.label("catalog." + entry.id()),
							PlanClient.label("catalog." + entry.id() + ".detail"), entry.factory().get(), null,
							"catalog." + entry.id(), () -> PlanClient.catalog(entry)));
		}
		// Screens shorter than 320 get smaller thumbnails and no detail text, so a page of two
		// rows still fits.
		boolean compact = height < 320;
		int thumbnailHeight = compact ? 48 : 80;
		// three columns on wide panels, two on narrow ones
		int columns = w >= 360 ? 3 : 2;
		// 14 pixels are kept for the scroll bar and 8 for each gap; w = 476 gives 3 columns of
		// (476 - 14 - 16) / 3 = 148.
		int cardWidth = (w - 14 - (columns - 1) * 8) / columns;
		// A page is always two rows.
		int pageSize = columns * 2;
		// Clamps a page left out of range after the list shrank; 7 cards with 6 per page allow
		// pages 0 and 1, and an empty list allows only 0.
		cataloguePage = Math.min(cataloguePage, Math.max(0, (cards.size() - 1) / pageSize));
		// The outer loop walks rows by columns, and the inner loop fills each row up to the page
		// end.
		for (int start = cataloguePage * pageSize; start < Math.min(cards.size(),
				(cataloguePage + 1) * pageSize); start += columns) {
			var row = l.addChild(LinearLayout.horizontal().spacing(8));
			for (int i = start; i < Math.min(cards.size(), Math.min(start + columns,
					(cataloguePage + 1) * pageSize)); i++) {
				var card = cards.get(i);
				var col = row.addChild(LinearLayout.vertical().spacing(4));
				var plan = card.plan();
				// Library schematics are read again on every rebuild; a read failure leaves plan
				// null, so a placeholder is shown.
				if (tab.equals("library")) try {
					plan = SchematicIO.read(libraryPaths.get(card));
				} catch (Exception ignored) {
				}
				if (plan != null) col.addChild(new PlanThumbnail(cardWidth, thumbnailHeight, plan));
				else if (card.egg() != null)
					col.addChild(new InhabitantCompanionWidget(cardWidth, thumbnailHeight, card.egg(), false));
				else col.addChild(new FrameLayout(cardWidth, thumbnailHeight)).addChild(
						new StringWidget(cardWidth, thumbnailHeight, PlanClient.label("preview_unavailable"), font));
				var title = col.addChild(new StringWidget(cardWidth, 12, card.name(), font)
						.setMaxWidth(cardWidth, StringWidget.TextOverflow.SCROLLING));
				// Copied so appending dimensions does not change the card's own detail component.
				var tip = card.detail().copy();
				if (plan != null)
					tip.append("\n").append(PlanClient.label("dimensions_short", plan.width(), plan.height(),
							plan.depth()));
				title.setTooltip(Tooltip.create(tip));
				// Empty frames take the place of missing rows so cards in a row stay aligned.
				if (!compact) {
					var detail = col.addChild(new FrameLayout(cardWidth, 32));
					detail.addChild(new MultiLineTextWidget(card.detail(), font).setMaxWidth(cardWidth).setMaxRows(3));
					if (plan != null)
						col.addChild(new StringWidget(cardWidth, 10, PlanClient.label("dimensions_short",
								plan.width(), plan.height(), plan.depth()), font));
					else col.addChild(new FrameLayout(cardWidth, 10));
				}
				var choice = col.addChild(Button.builder(PlanClient.label(card.action()), b -> card.choose().run())
						.width(cardWidth).build());
				choice.active = !PlanClient.busy;
				choice.setTooltip(Tooltip.create(tip));
			}
		}
		// The page count rounds up: 7 cards at 6 per page give 2 pages, and the arrows are
		// disabled at either end.
		if (cards.size() > pageSize) {
			var pages = l.addChild(LinearLayout.horizontal().spacing(4));
			pages.addChild(Button.builder(Component.literal("←"), b -> {
				cataloguePage--;
				rebuildWidgets();
			}).width(40).build()).active = cataloguePage > 0;
			pages.addChild(new StringWidget(PlanClient.label("page", cataloguePage + 1,
					(cards.size() + pageSize - 1) / pageSize), font));
			pages.addChild(Button.builder(Component.literal("→"), b -> {
				cataloguePage++;
				rebuildWidgets();
			}).width(40).build()).active = (cataloguePage + 1) * pageSize < cards.size();
		}
	}

	/**
	 * Text is 14 pixels narrower than the panel, matching the helper buttons and leaving room for
	 * the scroll bar.
	 */
	private void text(LinearLayout l, String key, int width, Object... args) {
		l.addChild(new MultiLineTextWidget(PlanClient.label(key, args), font).setMaxWidth(width - 14));
	}

	private Button button(LinearLayout l, String key, int w,
			Runnable action) {
		return l.addChild(Button.builder(PlanClient.label(key), b -> action.run()).width(w - 14).build());
	}

	/**
	 * Settings for one statue: the source, a target height and a block palette, then a generate
	 * button.
	 */
	private void statue(LinearLayout l, int w) {
		button(l, "back_catalogue", w, () -> {
			statueSettings = false;
			rebuildWidgets();
		});
		text(l, "statue_help", w);
		text(l, "model", w);
		// An imported file replaces the id field, the model picker and the target button.
		if (importedModel != null) l.addChild(new StringWidget(Component.literal(importedModel.getFileName().toString()), font));
		else {
			var input = l.addChild(new EditBox(font, w - 14, 20, PlanClient.label("model")));
			input.setMaxLength(100);
			input.setValue(model);
			input.setResponder(v -> model = v);
			// tab is set to "models" while the picker is open; the picker sets it back to "statue"
			// when it returns.
			button(l, "models", w, () -> {
				tab = "models";
				modelPicker();
			});
			if (target != null && MetatableClient.knows(target.getType()))
				button(l, "target", w, () -> generate(target));
		}
		text(l, "height", w);
		var height = l.addChild(new EditBox(font, w - 14, 20, PlanClient.label("height")));
		// Two characters fit every value in the allowed 4..96 range.
		height.setMaxLength(2);
		height.setValue(heightText);
		height.setResponder(v -> heightText = v);
		var choices = l.addChild(LinearLayout.horizontal().spacing(4));
		for (var family : List.of("all", "mixed", "concrete", "wool")) {
			var b = choices.addChild(Button.builder(PlanClient.label("palette." + family), p -> {
				palette = family;
				rebuildWidgets();
			}).width((w - 26) / 4).build());
			// The selected palette's button is disabled.
			b.active = !palette.equals(family);
		}
		var generate = button(l, "generate", w, () -> {
			try {
				// Imported models skip entity creation and pass the file, height and palette
				// straight to PlanClient.
				if (importedModel != null) {
					int size = Integer.parseInt(heightText);
					if (size < 4 || size > 96) {
						PlanClient.status = PlanClient.label("height_error");
						return;
					}
					PlanClient.importModel(importedModel, size, palette);
					return;
				}
				// tryParse gives null for malformed text, and unknown ids map to null too, so both
				// end in unknown_model.
				var id = Identifier.tryParse(model.trim());
				EntityType<?> type = id == null ? null
						: BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
				var e = type == null ? null : type.create(minecraft.level, EntitySpawnReason.MOB_SUMMONED);
				if (e == null) {
					PlanClient.status = PlanClient.label("unknown_model");
					return;
				}
				// Current and previous positions and rotations are set equal and zero, so the
				// entity faces a fixed direction with nothing to interpolate.
				e.setPos(minecraft.player.position());
				e.xOld = e.getX();
				e.yOld = e.getY();
				e.zOld = e.getZ();
				e.xo = e.getX();
				e.yo = e.getY();
				e.zo = e.getZ();
				e.setYRot(0);
				e.setXRot(0);
				e.yRotO = 0;
				e.xRotO = 0;
				if (e instanceof LivingEntity living) {
					living.yBodyRot = 0;
					living.yBodyRotO = 0;
					living.yHeadRot = 0;
					living.yHeadRotO = 0;
				}
				e.setId(Integer.MIN_VALUE + 72);
				generate(e);
			} catch (Exception e) {
				PlanClient.status = PlanClient.label("error", e.getMessage());
			}
		});
		generate.active = !PlanClient.busy;
		// The closing note depends on whether an imported file is in use.
		text(l, importedModel == null ? "model_note" : "model_files_help", w);
	}

	/**
	 * Jumps straight into statue settings for a model file, from a card or from a dropped file.
	 */
	private void chooseModel(Path file) {
		importedModel = file;
		tab = "statue";
		externalModels = true;
		statueSettings = true;
		rebuildWidgets();
	}

	/**
	 * Used both for entities built from the model id and for the crosshair target; heights outside
	 * 4..96 go through the same path as unparsable text.
	 */
	private void generate(Entity e) {
		try {
			int height = Integer.parseInt(heightText);
			if (height < 4 || height > 96) throw new NumberFormatException();
			PlanClient.generate(e, height, palette);
		} catch (NumberFormatException ex) {
			PlanClient.status = PlanClient.label("height_error");
		}
	}

	private void modelPicker() {
		minecraft.gui.setScreen(new ModelPicker(this));
	}

	/**
	 * A paged list of spawnable entity types, filtered by search text, whose buttons write the
	 * chosen id into the outer screen's model field.
	 */
	private final class ModelPicker extends Screen {
		private final PlansScreen back;
		/**
		 * Kept across re-init so resizing keeps the search.
		 */
		private String filter = "";
		private EditBox search;
		private final List<Button> entries = new ArrayList<>();
		private int pickerPage;

		ModelPicker(PlansScreen back) {
			super(PlanClient.label("models"));
			this.back = back;
		}

		@Override
		protected void init() {
			// init adds the row buttons again, so old ones must be dropped first.
			entries.clear();
			int w = Math.min(420, width - 24);
			int x = (width - w) / 2;
			search = addRenderableWidget(new EditBox(font, x, 32, w, 20, PlanClient.label("search_model")));
			search.setValue(filter);
			search.setResponder(v -> {
				filter = v;
				pickerPage = 0;
				update();
			});
			// One 20-pixel button every 24 pixels between the search box and the footer; height
			// 300 gives (300 - 106) / 24 = 8 rows, with at least 1.
			int rows = Math.max(1, (height - 106) / 24);
			for (int i = 0; i < rows; i++)
				entries.add(addRenderableWidget(Button.builder(Component.empty(), b -> {})
						.bounds(x, 59 + i * 24, w, 20).build()));
			addRenderableWidget(Button.builder(Component.literal("←"), b -> {
				pickerPage = Math.max(0, pickerPage - 1);
				update();
			}).bounds(x, height - 43, 40, 20).build());
			addRenderableWidget(Button.builder(PlanClient.label("return"), b -> onClose())
					.bounds(x + 44, height - 43, w - 88, 20).build());
			addRenderableWidget(Button.builder(Component.literal("→"), b -> {
				pickerPage++;
				update();
			}).bounds(x + w - 40, height - 43, 40, 20).build());
			update();
		}

		private void update() {
			// Rebuilt on every filter or page change: known types that have a spawn egg, matched
			// case-insensitively against display name plus registry id.
			var models = BuiltInRegistries.ENTITY_TYPE.stream()
					.filter(MetatableClient::knows)
					// only entity types that have a spawn egg
					.filter(t -> BuiltInRegistries.ITEM.stream()
							.anyMatch(item -> item instanceof SpawnEggItem
									&& SpawnEggItem.getType(item.getDefaultInstance()) == t))
					.filter(t -> (t.getDescription().getString() + " "
							+ BuiltInRegistries.ENTITY_TYPE.getKey(t)).toLowerCase(Locale.ROOT)
							.contains(filter.toLowerCase(Locale.ROOT)))
					.sorted(Comparator.comparing(t -> t.getDescription().getString())).toList();
			// entries is never empty, so the division is defined; for example 17 matches over 8
			// rows allow pages 0 to 2.
			pickerPage = Math.min(pickerPage, Math.max(0, (models.size() - 1) / entries.size()));
			for (int i = 0; i < entries.size(); i++) {
				int index = pickerPage * entries.size() + i;
				var old = entries.get(i);
				// Each button is replaced rather than relabelled, so its click handler captures
				// the type for this page.
				removeWidget(old);
				var type = index < models.size() ? models.get(index) : null;
				var next = Button.builder(type == null ? Component.empty() : type.getDescription(), b -> {
					model = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
					onClose();
				}).bounds(old.getX(), old.getY(), old.getWidth(), old.getHeight()).build();
				// Rows past the last match are hidden, so their null type is never clicked.
				next.visible = type != null;
				entries.set(i, addRenderableWidget(next));
			}
		}

		@Override
		public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float partialTick) {
			super.extractRenderState(g, x, y, partialTick);
			g.centeredText(font, title, width / 2, 12, -1);
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}

		@Override
		public void tick() {
			// Leaving when MetatableClient becomes unavailable closes both the picker and the
			// workshop screen behind it.
			if (!MetatableClient.available()) {
				MetatableClient.leave();
				minecraft.gui.setScreen(null);
			}
		}

		@Override
		public void onClose() {
			// Goes back to the statue settings only while the workshop is still available.
			if (MetatableClient.available()) {
				back.tab = "statue";
				minecraft.gui.setScreen(back);
			} else {
				MetatableClient.leave();
				minecraft.gui.setScreen(null);
			}
		}
	}

	/**
	 * Control panel for the current plan: either its material list or the placement, layer,
	 * visibility and export controls.
	 */
	private void plan(LinearLayout l, int w) {
		var plan = PlanClient.plan;
		if (plan == null) {
			text(l, "empty_library", w);
			return;
		}
		l.addChild(new StringWidget(Component.literal(plan.name()), font));
		text(l, "dimensions", w, plan.width(), plan.height(), plan.depth(), plan.cells().size());
		text(l, "progress", w, PlanClient.completed, PlanClient.conflicts);
		if (materialList) {
			button(l, "back_plan", w, () -> {
				materialList = false;
				rebuildWidgets();
			});
			text(l, "materials_help", w);
			// Rows are sorted by block name, and each tooltip shows the full serialized block
			// state.
			var materials = PlanClient.materials(true);
			materials.entrySet().stream()
					.sorted(Comparator
							.comparing(e -> e.getKey().getBlock().getName().getString()))
					.forEach(e -> {
						BlockState state = e.getKey();
						String props = BlockStateParser.serialize(state);
						var count = Component.literal(e.getValue() + " × ").append(state.getBlock().getName());
						var row = l.addChild(new StringWidget(count, font));
						row.setTooltip(Tooltip.create(Component.literal(props)));
					});
			// An empty list is reported as complete.
			if (materials.isEmpty()) text(l, "complete", w);
			return;
		}
		text(l, "position", w, PlanClient.origin.getX(), PlanClient.origin.getY(), PlanClient.origin.getZ());
		if (creativeControls) {
			buildButton = button(l, "paste", w, this::confirmBuild);
			buildButton.active = canBuild();
		}
		var moves = l.addChild(LinearLayout.horizontal().spacing(3));
		// One movement button per direction, each shifting the plan one block along that
		// direction's step.
		for (var d : Direction.values()) {
			moves.addChild(Button.builder(PlanClient.label("move." + d.getName()), b -> {
				PlanClient.move(d.getStepX(), d.getStepY(), d.getStepZ());
				rebuildWidgets();
			}).width((w - 29) / 6).build());
		}
		button(l, "anchor", w, () -> {
			PlanClient.anchor();
			rebuildWidgets();
		});
		button(l, "rotate", w, () -> {
			PlanClient.rotate();
			rebuildWidgets();
		});
		var layers = l.addChild(LinearLayout.horizontal().spacing(4));
		layers.addChild(Button.builder(PlanClient.label("layer_down"), b -> {
			// From "all layers" (-1) this goes to the bottom layer 0; otherwise it goes down one,
			// no lower than 0.
			PlanClient.layer = PlanClient.layer < 0 ? 0 : Math.max(0, PlanClient.layer - 1);
			PlanClient.refresh();
			rebuildWidgets();
		}).width((w - 22) / 3).build());
		// Shows the layer 1-based, so layer 0 reads as 1; clicking returns to -1, meaning all
		// layers.
		layers.addChild(Button.builder(PlanClient.layer < 0 ? PlanClient.label("all_layers")
				: PlanClient.label("layer", PlanClient.layer + 1), b -> {
			PlanClient.layer = -1;
			PlanClient.refresh();
			rebuildWidgets();
		}).width((w - 22) / 3).build());
		layers.addChild(Button.builder(PlanClient.label("layer_up"), b -> {
			// From -1 this gives 0; otherwise it goes up one, no higher than the top layer at
			// height - 1.
			PlanClient.layer = Math.min(plan.height() - 1, PlanClient.layer + 1);
			PlanClient.refresh();
			rebuildWidgets();
		}).width((w - 22) / 3).build());
		button(l, PlanClient.visible ? "hide" : "show", w, () -> {
			PlanClient.visible = !PlanClient.visible;
			rebuildWidgets();
		});
		button(l, "materials", w, () -> {
			materialList = true;
			rebuildWidgets();
		});
		button(l, "export", w, PlanClient::export).active = !PlanClient.busy;
		text(l, "survival_help", w);
		text(l, "workshop_required", w);
		text(l, "blocks_only", w);
	}

	/**
	 * Dropped files work only in an open workshop; otherwise, or with no files, needWorkshop is
	 * called.
	 */
	public void onFilesDrop(List<Path> files) {
		if (!workshop || !MetatableClient.available() || files.isEmpty()) {
			MetatableClient.needWorkshop();
			return;
		}
		// Only the first file is used: a model file opens statue settings, and anything else is
		// loaded as a plan.
		var file = files.getFirst();
		if (CreationLibrary.accepts(file, CreationLibrary.Kind.MODEL)) chooseModel(file);
		else PlanClient.load(file);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		g.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
		// The status is wrapped to the panel width and at most two lines are drawn, just above the
		// footer button.
		var lines = font.split(PlanClient.status, Math.min(450, width - 24));
		for (int i = 0; i < Math.min(2, lines.size()); i++)
			g.text(font, lines.get(i), (width - Math.min(450, width - 24)) / 2, height - 49 + i * font.lineHeight,
					0xFFF3D68A);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Closing the workshop calls leave before returning to parent, which is null for the
		// workshop.
		if (workshop) MetatableClient.leave();
		minecraft.gui.setScreen(parent);
	}
}
