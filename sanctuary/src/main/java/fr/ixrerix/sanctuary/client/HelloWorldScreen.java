/*
 * A configuration-phase screen where the player enters a bio and picks a color from the server's
 * palette. When the server also offers starter choices, the player picks a starter mob and names
 * it. It is built from a Hello offer or a Welcome, and later server replies come in through
 * accept, which saves the typed bio, reloads state and rebuilds the widgets. Inputs live in fields
 * rather than widgets, so they survive rebuilds, and updateSelection recomputes which controls are
 * enabled after every change. Submitting sends one of three create payloads; cancelling
 * disconnects.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.progression.ProgressionPayloads;
import fr.ixrerix.sanctuary.progression.ProgressionService;
import fr.ixrerix.sanctuary.progression.StarterCompanions;
import fr.ixrerix.sanctuary.progression.StarterPayloads;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

public final class HelloWorldScreen extends Screen {
	/**
	 * Server-supplied name, color palette and error key; replaced by each accept and also
	 * overwritten locally to show a version error.
	 */
	private ProgressionPayloads.Hello offer;
	private final Runnable disconnect;
	private EditBox bio;
	private EditBox familiarName;
	/**
	 * -1 means no color picked yet; submit stays inactive until a palette entry is chosen.
	 */
	private int color = -1;
	private Button submit;
	/**
	 * Set when a create payload is sent and cleared when the server answers through accept; while
	 * true every input is disabled and the status reads "joining".
	 */
	private boolean waiting;
	/**
	 * Comes from a Welcome; while set, the bio box and color buttons are not editable and the
	 * color is forced to the palette's first entry.
	 */
	private boolean identityLocked;
	/**
	 * These drafts outlive init, which recreates the edit boxes on every rebuild and restores
	 * their text from here.
	 */
	private String draft = "";
	private String starter = "";
	private String nameDraft = "";
	/**
	 * Empty means the plain identity flow: no starter slots, no name box, and submit sends
	 * ProgressionPayloads.Create.
	 */
	private List<StarterCompanions.Choice> starterChoices = List.of();
	private final List<Button> colors = new ArrayList<>();
	private final List<Button> starters = new ArrayList<>();
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int bioLabelY;
	private int colorLabelY;
	private int starterLabelY;
	private int nameLabelY;
	/**
	 * Only true when starter naming is shown and the screen is under 278 px tall; it tightens
	 * every vertical offset below.
	 */
	private boolean compact;

	public HelloWorldScreen(ProgressionPayloads.Hello offer, Runnable disconnect) {
		super(ProgressionService.label("hello_title"));
		this.offer = offer;
		this.disconnect = disconnect;
	}

	public HelloWorldScreen(StarterPayloads.Welcome welcome, Runnable disconnect) {
		this(welcome.identity(), disconnect);
		// load reassigns offer from the same Welcome and also fills the choices, lock flag and
		// locked bio.
		load(welcome);
	}

	public List<StarterCompanions.Choice> starterChoices() {
		return this.starterChoices;
	}

	private void load(StarterPayloads.Welcome welcome) {
		this.offer = welcome.identity();
		this.starterChoices = welcome.choices();
		this.identityLocked = welcome.identityLocked();
		if (this.identityLocked) {
			this.draft = welcome.bio();
			// A locked identity takes the palette's first color; getFirst requires that list to be
			// non-empty.
			this.color = this.offer.colors().getFirst();
		}
		// Clears a previously picked starter the new choices no longer contain, which leaves
		// starter empty and so blocks submit.
		if (this.starterChoices.stream().noneMatch(choice -> choice.mob().equals(this.starter))) this.starter = "";
	}

	public void accept(StarterPayloads.Welcome welcome) {
		// Captures the typed bio before load, which replaces draft when the identity is locked.
		if (this.bio != null) this.draft = this.bio.getValue();
		load(welcome);
		this.waiting = false;
		// A color missing from the new palette is dropped; a locked welcome's first-entry color
		// always passes this check.
		if (!this.offer.colors().contains(this.color)) this.color = -1;
		rebuildWidgets();
	}

	public void accept(ProgressionPayloads.Hello offer) {
		this.offer = offer;
		this.waiting = false;
		if (this.bio != null) this.draft = this.bio.getValue();
		if (!this.offer.colors().contains(this.color)) this.color = -1;
		rebuildWidgets();
	}

	@Override
	protected void init() {
		boolean naming = !this.starterChoices.isEmpty();
		this.compact = naming && this.height < 278;
		this.panelWidth = Math.min(520, this.width - 20);
		this.panelX = (this.width - this.panelWidth) / 2;
		// Centres a 270 px layout when the full starter section shows, otherwise 238 px, clamped
		// to 0; e.g. height 300 with naming gives (300 - 270) / 2 = 15.
		this.panelY = Math.max(0, (this.height - (naming && !this.compact ? 270 : 238)) / 2);
		this.colors.clear();
		this.starters.clear();
		this.familiarName = null;
		this.bioLabelY = this.panelY + (this.compact ? 37 : 44);
		this.colorLabelY = this.panelY + (this.compact ? 71 : 81);
		this.starterLabelY = this.panelY + (this.compact ? 145 : 177);
		// The 36 px gap leaves room for the 22 px starter slots drawn 11 px under their label.
		this.nameLabelY = this.starterLabelY + 36;
		// The 64 px skin preview fills the left column, and everything else starts 72 px to its
		// right.
		PlayerSkinWidget skin = addRenderableWidget(new PlayerSkinWidget(64, 145, this.minecraft.getEntityModels(),
				this.minecraft.getSkinManager().createLookup(this.minecraft.getGameProfile(), false)));
		skin.setPosition(this.panelX, this.panelY + 35);
		int right = this.panelX + 72;
		int w = this.panelWidth - 72;
		this.bio = addRenderableWidget(new EditBox(this.font, right, this.panelY + (this.compact ? 48 : 57), w, 18, ProgressionService.label("bio")));
		this.bio.setMaxLength(256);
		this.bio.setHint(ProgressionService.label("bio_hint"));
		this.bio.setValue(this.draft);
		this.bio.setResponder(value -> this.draft = value);
		// The palette is laid out in four columns; with w = 448, cell is 112 and color index 5
		// lands in column 1, row 1.
		int cell = w / 4;
		for (int i = 0; i < this.offer.colors().size(); i++) {
			int rgb = this.offer.colors().get(i);
			int height = this.compact ? 12 : 16;
			// Each button captures its own rgb, and its 1-based slot number feeds the narration
			// text.
			Button button = addRenderableWidget(new ColorButton(
					right + (i % 4) * cell,
					this.panelY + (this.compact ? 82 : 94) + (i / 4) * height,
					cell - 2,
					height,
					rgb,
					i + 1,
					b -> {
				this.color = rgb;
				updateSelection();
			}));
			button.setTooltip(Tooltip.create(InhabitantColorNames.label(rgb)));
			this.colors.add(button);
		}
		for (int i = 0; i < this.starterChoices.size(); i++) {
			// Starter slots sit in a single row 28 px apart with no wrapping.
			this.starters.add(addRenderableWidget(new StarterSlot(right + i * 28, this.starterLabelY + 11, this.starterChoices.get(i))));
		}
		if (naming) {
			this.familiarName = addRenderableWidget(new EditBox(this.font, right, this.nameLabelY + 12, w, 18,
					Component.translatable("sanctuary.starter.name")));
			this.familiarName.setMaxLength(StarterCompanions.NAME_LIMIT);
			this.familiarName.setHint(Component.translatable("sanctuary.starter.name_hint"));
			this.familiarName.setValue(this.nameDraft);
			// The name's validity gates submit, so every edit re-runs updateSelection.
			this.familiarName.setResponder(value -> {
				this.nameDraft = value;
				updateSelection();
			});
		}
		int actionsY = this.panelY + (naming && !this.compact ? 248 : 216);
		// Cancel goes through onClose, which disconnects instead of just closing.
		addRenderableWidget(Button.builder(ProgressionService.label("cancel"), b -> onClose())
				.bounds(this.panelX, actionsY, 90, 20).build());
		this.submit = addRenderableWidget(Button.builder(ProgressionService.label("enter"), b -> {
			// Repeats the enable rule from updateSelection; since && binds tighter than ||, the
			// starter and name checks apply only when choices exist.
			if (this.waiting || this.color < 0 || !this.starterChoices.isEmpty()
					&& (this.starter.isEmpty() || !StarterCompanions.validName(this.nameDraft))) return;
			// A non-blank name needs the NamedCreate channel; without it the offer is copied with
			// an error key so the status line shows it, and waiting stays false so the player can
			// clear the name.
			if (!this.starterChoices.isEmpty() && !this.nameDraft.isBlank()
					&& !ClientConfigurationNetworking.canSend(StarterPayloads.NamedCreate.TYPE)) {
				this.offer = new ProgressionPayloads.Hello(this.offer.name(), this.offer.colors(),
						"starter_name_version_required");
				return;
			}
			this.waiting = true;
			updateSelection();
			if (this.starterChoices.isEmpty()) {
				ClientConfigurationNetworking.send(new ProgressionPayloads.Create(this.bio.getValue(), this.color));
			} else if (ClientConfigurationNetworking.canSend(StarterPayloads.NamedCreate.TYPE)) {
				ClientConfigurationNetworking.send(new StarterPayloads.NamedCreate(
						this.bio.getValue(), this.color, this.starter, this.nameDraft));
			} else {
				// Reached only when the server lacks NamedCreate, and by the check above nameDraft
				// is then blank.
				ClientConfigurationNetworking.send(new StarterPayloads.Create(this.bio.getValue(), this.color, this.starter));
			}
		}).bounds(this.panelX + 96, actionsY, this.panelWidth - 96, 20).build());
		// Sets the initial enabled state, because the widgets were just recreated.
		updateSelection();
	}

	private void updateSelection() {
		if (this.submit != null) this.submit.active = !this.waiting && this.color >= 0
				&& (this.starterChoices.isEmpty()
					|| !this.starter.isEmpty() && StarterCompanions.validName(this.nameDraft));
		if (this.familiarName != null) this.familiarName.setEditable(!this.waiting);
		if (this.bio != null) this.bio.setEditable(!this.waiting && !this.identityLocked);
		this.colors.forEach(button -> button.active = !this.waiting && !this.identityLocked);
		this.starters.forEach(button -> button.active = !this.waiting);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Fills the whole screen opaquely instead of drawing the default background.
		graphics.fill(0, 0, this.width, this.height, 0xFF171717);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		graphics.centeredText(this.font, this.title, this.width / 2, this.panelY + 7, 0xFFFFFFFF);
		// Previews the name in the chosen color, falling back to the plain style while no color is
		// picked.
		graphics.text(this.font, Component.literal(this.offer.name())
				.withStyle(style -> this.color < 0 ? style : style.withColor(this.color)), this.panelX + 72,
				this.panelY + (this.compact ? 24 : 29), 0xFFFFFFFF);
		graphics.text(this.font, ProgressionService.label("bio"), this.panelX + 72, this.bioLabelY, 0xFFBBBBBB);
		graphics.text(this.font, ProgressionService.label("choose_color"), this.panelX + 72, this.colorLabelY, 0xFFBBBBBB);
		// An empty status means there is no message to show.
		String status = this.waiting ? "joining" : this.offer.error();
		if (!this.starterChoices.isEmpty()) {
			// With starters, the status replaces the slot heading in a highlight color; otherwise
			// it is centred above the action buttons.
			graphics.text(this.font, status.isEmpty() ? Component.translatable("sanctuary.starter.slots") : ProgressionService.label(status),
					this.panelX + 72, this.starterLabelY, status.isEmpty() ? 0xFFBBBBBB : 0xFFFFFFAA);
			graphics.text(this.font, Component.translatable("sanctuary.starter.name"),
					this.panelX + 72, this.nameLabelY, 0xFFBBBBBB);
		} else if (!status.isEmpty()) {
			graphics.centeredText(this.font, ProgressionService.label(status), this.width / 2, this.panelY + 204, 0xFFFFFFAA);
		}
	}

	/**
	 * A 22 px slot that draws the mob's spawn egg and selects that mob as the starter when
	 * pressed.
	 */
	private final class StarterSlot extends Button.Plain {
		private final StarterCompanions.Choice choice;

		StarterSlot(int x, int y, StarterCompanions.Choice choice) {
			super(x, y, 22, 22, choice.type().label(),
					b -> {
						HelloWorldScreen.this.starter = choice.mob();
						HelloWorldScreen.this.updateSelection();
					}, plain -> choice.type().label().copy());
			this.choice = choice;
			String key = "sanctuary.starter.about." + choice.mob();
			// Falls back to a shared description when the language has no text for this mob.
			if (!Language.getInstance().has(key)) key = "sanctuary.starter.about.default";
			MutableComponent description = choice.type().label().copy()
					.withStyle(choice.rarity().ordinal() == 0 ? ChatFormatting.WHITE : ChatFormatting.YELLOW)
					.append("\n")
					.append(choice.rarity().label().copy().withStyle(ChatFormatting.GRAY))
					.append("\n")
					.append(Component.translatable(key).withStyle(ChatFormatting.GRAY));
			setTooltip(Tooltip.create(description));
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
					Identifier.withDefaultNamespace("container/slot"), getX(), getY(), 22, 22);
			graphics.blit(RenderPipelines.GUI_TEXTURED,
					Identifier.withDefaultNamespace("textures/item/" + this.choice.mob() + "_spawn_egg.png"),
					getX() + 3, getY() + 3, 0.0F, 0.0F, 16, 16, 16, 16);
			// The selection frame wins over the hover tint, so the chosen starter looks the same
			// whether hovered or not.
			if (this.choice.mob().equals(HelloWorldScreen.this.starter)) {
				graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
						Identifier.withDefaultNamespace("hud/hotbar_selection"), getX() - 1, getY() - 1, 24, 24);
			} else if (isHoveredOrFocused()) {
				graphics.fill(getX() + 1, getY() + 1, getX() + 21, getY() + 21, 0x60FFFFFF);
			}
		}
	}

	/**
	 * Labels itself with the color's name drawn in that color and narrates as the numbered color
	 * followed by its name.
	 */
	private final class ColorButton extends Button.Plain {
		ColorButton(int x, int y, int width, int height, int rgb, int slot, OnPress onPress) {
			super(x, y, width, height,
					InhabitantColorNames.label(rgb).copy().withStyle(style -> style.withColor(rgb)),
					onPress,
					button -> ProgressionService.label("color_number", slot).copy().append(": ")
							.append(InhabitantColorNames.label(rgb)));
			// Keeps the highlighted sprite on for the selected color even when the button is not
			// hovered.
			setOverrideRenderHighlightedSprite(() -> HelloWorldScreen.this.color == rgb || isHoveredOrFocused());
		}
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	public void onClose() {
		this.disconnect.run();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
