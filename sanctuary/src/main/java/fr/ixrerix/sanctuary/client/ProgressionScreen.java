/*
 * Builds and runs two pages of the Blocodex frame: a progress page and an identity page. The
 * progress page has a left panel of skill rows, each with a gauge and +/− buttons, and a right
 * panel of aptitudes to buy; each panel scrolls on its own. The identity page shows the player's
 * portrait, name, bio and familiar. Every purchase or adjust click sends an action, disables all
 * such buttons and starts an 80-tick wait. The wait ends when accept() brings the reply or when
 * tick() runs out the countdown and sets "retry"; each rebuild keeps both panels' scroll offsets.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.building.BuildingLimits;
import fr.ixrerix.sanctuary.cycle.CycleService;
import fr.ixrerix.sanctuary.cycle.InhabitantNames;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.mining.MiningLimits;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageWidget;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.SpawnEggItem;

public final class ProgressionScreen extends BlocodexFrame {
	/**
	 * Index-matched with ICONS: entry i of ICONS names the texture file for skill i, so both
	 * arrays must keep the same length and order.
	 */
	private static final String[] SKILLS = { "vitality", "hunger", "mining", "building", "breath", "inventory" };
	private static final String[] ICONS = { "heart", "hunger", "mining", "building", "breathing", "inventory" };
	private String tab;
	private String message = "";
	/**
	 * Countdown while a request is unanswered; zero means nothing is pending and buttons may be
	 * active again.
	 */
	private int pendingTicks;
	/**
	 * Width in pixels of the left skill panel; together with panelTop and listBottom it is set in
	 * initProgression and read by extractRenderState to draw the panel backgrounds.
	 */
	private int panel;
	private int panelTop;
	private int listTop;
	private int listBottom;
	private ScrollableLayout aptitudes;
	private ScrollableLayout skills;
	private InlineAdvancements advancements;
	/**
	 * Experience level the current widgets were built for; -1 until the first build, and tick()
	 * compares it to rebuild when the level changes.
	 */
	private int shownXp = -1;
	/**
	 * Holds every adjust and purchase button of the current build so a single click can disable
	 * them all; init clears it before each rebuild.
	 */
	private final List<Button> purchases = new ArrayList<>();

	public ProgressionScreen(Screen parent) {
		this(parent, "progress");
	}

	/**
	 * Opens on the given tab and asks the client to refresh progression data before anything is
	 * built.
	 */
	ProgressionScreen(Screen parent, String tab) {
		super(parent);
		this.tab = tab;
		ProgressionClient.action("refresh");
	}

	@Override
	protected void init() {
		// Without active progression there is nothing to show, so the screen closes instead of
		// building widgets.
		if (!ProgressionClient.active()) {
			onClose();
			return;
		}
		initFrame(tab);
		purchases.clear();
		switch (tab) {
			case "progress" -> initProgression();
			case "identity" -> initIdentity();
			// Only the two pages built here are valid tabs; any other name is a programming error.
			default -> throw new IllegalArgumentException("Unknown Blocodex page: " + tab);
		}
	}

	@Override
	protected void selectTab(String target) {
		// These two tabs are handled by the frame superclass; any other target switches this
		// screen's page in place.
		if (target.equals("blocks") || target.equals("history")) {
			super.selectTab(target);
		} else {
			tab = target;
			rebuildWidgets();
		}
	}

	private void initProgression() {
		var progress = ProgressionClient.progress;
		var fullNameWidth = 0;
		for (var skill : SKILLS) {
			fullNameWidth = Math.max(fullNameWidth, font.width(ProgressionService.label(skill)));
		}
		var fixedWidth = 65;
		// Example: contentWidth 400 and widest name 50 give max(390*3/5 = 234, 65+50+96+24 = 235)
		// = 235, then min(280, 235) = 235. The panel therefore fits the widest name plus a gauge,
		// but always leaves at least 120 px for the aptitudes.
		panel = Math.min(contentWidth - 120, Math.max((contentWidth - 10) * 3 / 5, fixedWidth + fullNameWidth + 96 + 24));
		panelTop = contentTop + 14;
		listTop = panelTop + 16;
		listBottom = contentBottom - 14;
		shownXp = minecraft.player.experienceLevel;
		var skillContents = LinearLayout.vertical().spacing(4);
		var rowWidth = panel - 24;
		// fixedWidth 65 covers the 9 px icon, two 20 px buttons and four 4 px gaps. With panel
		// 235, rowWidth is 211, (211-65)*2/5 = 58, so nameWidth = min(50, 58) = 50 and the gauge
		// gets 211-65-50 = 96.
		var nameWidth = Math.min(fullNameWidth, Math.max(12, (rowWidth - fixedWidth) * 2 / 5));
		var gaugeWidth = rowWidth - fixedWidth - nameWidth;
		for (var i = 0; i < SKILLS.length; i++) {
			var target = SKILLS[i];
			var rank = progress.rank(target);
			var cost = progress.cost(target, ProgressionClient.config);
			var row = skillContents.addChild(LinearLayout.horizontal().spacing(4));
			row.defaultCellSetting().alignVerticallyMiddle();
			var icon = row.addChild(ImageWidget.texture(9, 9, SanctuaryMod.id("textures/gui/progression/" + ICONS[i] + ".png"), 9, 9));
			var name = textCell(row, nameWidth, ProgressionService.label(target));
			var detail = skillTooltip(target, rank);
			icon.setTooltip(Tooltip.create(detail));
			name.setTooltip(Tooltip.create(detail));
			var gaugeDetail = ProgressionService.label("skill_bar_hint").copy().append("\n").append(detail);
			// A negative cost means no further rank can be bought, so the cost line is only
			// prefixed when cost is zero or more.
			if (cost >= 0) {
				gaugeDetail = ProgressionService.label("upgrade_cost", cost).copy().append("\n").append(gaugeDetail);
			}
			row.addChild(new SkillExperienceBar(gaugeWidth, rank, ProgressRecord.cap(target), cost, font, gaugeDetail));
			var minus = row.addChild(adjustButton("remove_" + target, "−"));
			// The minus button exists only for operators and for ranks above zero; it is clickable
			// only when removal is allowed and no request is pending.
			minus.visible = ProgressionClient.operator && rank > 0;
			minus.active = minus.visible && progress.canRemove() && pendingTicks == 0;
			// The refund is clamped at zero for display, so a negative refund never shows in the
			// tooltip.
			minus.setTooltip(Tooltip.create(ProgressionService.label("refund_cost", Math.max(0, progress.refund(target)))));
			var plus = row.addChild(adjustButton(target, "+"));
			// Unlike the minus button, plus is hidden rather than greyed out when the player
			// cannot afford it or the skill is capped.
			plus.visible = cost >= 0 && progress.canRecord() && shownXp >= cost;
			plus.active = plus.visible && pendingTicks == 0;
			plus.setTooltip(Tooltip.create(ProgressionService.label("upgrade_cost", Math.max(0, cost)).copy().append("\n").append(detail)));
		}

		// The previous tree, which is null on the first build, is passed to copyPosition before
		// being replaced, so its state follows each rebuild.
		var tree = new InlineAdvancements(rowWidth);
		tree.copyPosition(advancements);
		advancements = tree;
		skillContents.addChild(tree);
		var links = skillContents.addChild(LinearLayout.horizontal().spacing(4));
		for (var page : List.of("cycle", "log")) {
			links.addChild(Button.builder(CycleService.label(page), b -> CycleClient.open(this, page)).width((rowWidth - 4) / 2).build());
		}
		// The scroll offset is read from the old panel before it is replaced; on the first build
		// it is 0.
		var skillOffset = skills == null ? 0 : skills.getScrollAmount();
		// The height is kept at 24 or more so a very short window still yields a usable list.
		skills = scroll(skillContents, contentX + 6, listTop, Math.max(24, listBottom - listTop), skillOffset);

		// The right panel's background starts 10 px after the left panel, and its content starts
		// 16 px after it; subtracting 32 leaves margin on both sides and room for the scrollbar.
		var innerWidth = contentWidth - panel - 32;
		var contents = LinearLayout.vertical().spacing(12);
		for (var target : ProgressRecord.APTITUDES) {
			var aptitude = contents.addChild(LinearLayout.vertical().spacing(4));
			String icon;
			// Most aptitude ids double as icon names; these three map to differently named
			// textures.
			icon = switch (target) {
				case "atlas" -> "worldmap";
				case "swimming" -> "swim";
				case "resting" -> "rest";
				default -> target;
			};
			AptitudeHeading.add(aptitude, innerWidth, font, icon, ProgressionService.label(target));
			var description = ProgressionService.label(target + "_description");
			if (target.equals("lying") || target.equals("resting")) {
				description = description.copy().append("\n").append(LyingClient.controls(target.equals("resting")));
			}
			if (target.equals("sorting")) {
				description = description.copy().append("\n").append(InventorySortClient.controls());
			}
			aptitude.addChild(new MultiLineTextWidget(description, font).setMaxWidth(innerWidth));
			aptitude.addChild(purchaseButton(target, innerWidth));
		}
		// The previous offset must be captured here, before the new layout replaces aptitudes.
		var previousScroll = aptitudes == null ? 0 : aptitudes.getScrollAmount();
		// Other client modules append their own aptitude sections to the same column before it is
		// wrapped in a scroll area.
		CompanionClient.aptitude(contents, innerWidth, font, this);
		RecipeClient.aptitude(contents, innerWidth, font);
		FoodKnowledgeClient.aptitude(contents, innerWidth, font);
		ZoomClient.aptitude(contents, innerWidth, font);
		aptitudes = scroll(contents, contentX + panel + 16, listTop, listBottom - listTop, previousScroll);
	}

	/**
	 * Places text in a fixed-width 20 px tall cell, left-aligned, that scrolls long text instead
	 * of widening the row.
	 */
	private StringWidget textCell(LinearLayout row, int width, Component text) {
		return row.addChild(new FrameLayout(width, 20)).addChild(
						new StringWidget(width, 20, text, font).setMaxWidth(width, StringWidget.TextOverflow.SCROLLING),
						settings -> settings.alignHorizontallyLeft()
		);
	}

	/**
	 * Builds a 20 px button whose action is either the skill id or "remove_" plus the skill id. A
	 * click starts the wait, clears the old message and disables every registered button before
	 * sending.
	 */
	private Button adjustButton(String action, String text) {
		var button = Button.builder(Component.literal(text), b -> {
			pendingTicks = 80;
			message = "";
			purchases.forEach(widget -> widget.active = false);
			ProgressionClient.action(action);
		}).width(20).build();
		purchases.add(button);
		return button;
	}

	private Component skillTooltip(String target, int rank) {
		// The default tooltip shows capacity as 3 + rank, so rank 2 reads 5. The mining, building
		// and inventory branches below replace it entirely.
		var tooltip = ProgressionService.label("capacity", ProgressionService.label(target), 3 + rank).copy();
		if (target.equals("hunger")) {
			tooltip.append("\n").append(ProgressionService.label("sprint_hint"));
		}
		if (target.equals("mining")) {
			tooltip = MiningClient.label(
					"capacity",
					rank,
					MiningLimits.MAX_RANK,
					percent(MiningLimits.speed(rank)),
					MiningLimits.blocks(rank),
					number(MiningLimits.reach(rank))
			).copy();
			// The next-rank preview is shown only below the maximum rank.
			if (rank < MiningLimits.MAX_RANK) {
				tooltip.append("\n")
						.append(MiningClient.label(
								"next", percent(MiningLimits.speed(rank + 1)), MiningLimits.blocks(rank + 1), number(MiningLimits.reach(rank + 1))
						));
			}
			tooltip.append("\n").append(MiningClient.controls());
		}
		if (target.equals("building")) {
			var diameter = BuildingLimits.diameter(rank);
			tooltip = BuildingClient.label(
					"capacity", rank, BuildingLimits.MAX_RANK, diameter, diameter, number(BuildingLimits.reach(rank))
			).copy();
			if (rank < BuildingLimits.MAX_RANK) {
				tooltip.append("\n")
						.append(BuildingClient.label("next", BuildingLimits.diameter(rank + 1), number(BuildingLimits.reach(rank + 1))));
			}
			tooltip.append("\n").append(BuildingClient.controlsLabel());
		}
		if (target.equals("inventory")) {
			// Inventory shows 1 + rank unlocked rows out of 6, with 9 slots per row. For example,
			// rank 2 gives 3 rows and 27 slots, and its preview shows 4 rows and 36 slots; rank 5
			// has no preview.
			tooltip = Component.translatable(
					"screen.sanctuary.inventory.capacity",
					1 + rank,
					6,
					(1 + rank) * 9
			).copy();
			if (rank < 5) {
				tooltip.append("\n").append(Component.translatable("screen.sanctuary.inventory.next", 2 + rank, (2 + rank) * 9));
			}
			tooltip.append("\n").append(HotbarClient.controls()).append("\n").append(Component.translatable("screen.sanctuary.inventory.recovery"));
		}
		return tooltip;
	}

	private void initIdentity() {
		var identity = ProgressionClient.identity;
		var bodyHeight = contentBottom - contentTop;
		// The portrait is a fifth of the content width, clamped to 64–120. Its height is 4/3 of
		// that, capped by 180 and by bodyHeight−18, with a floor of 40; for example, width 400
		// gives 80 × 106.
		var portraitWidth = Math.clamp(contentWidth / 5, 64, 120);
		var portraitHeight = Math.max(40, Math.min(Math.min(180, bodyHeight - 18), portraitWidth * 4 / 3));
		var skin = addRenderableWidget(new PlayerSkinWidget(
				portraitWidth,
				portraitHeight,
				minecraft.getEntityModels(),
				minecraft.getSkinManager().createLookup(minecraft.getGameProfile(), false)
		));
		// The top edge is offset so the portrait sits vertically centred in the body.
		skin.setPosition(contentX, contentTop + Math.max(0, (bodyHeight - portraitHeight) / 2));
		var egg = AccessoryAccess.of(minecraft.player).getItem(AccessoryContainer.FAMILIAR);
		if (!egg.isEmpty()) {
			// The familiar's portrait mirrors the player's at the right edge and appears only when
			// the familiar accessory slot holds an item.
			var companion = addRenderableWidget(new InhabitantCompanionWidget(portraitWidth, portraitHeight, egg));
			companion.setPosition(contentX + contentWidth - portraitWidth, skin.getY());
		}
		// Text fills the gap between the two portrait columns, with 12 px on each side.
		var textWidth = contentWidth - portraitWidth * 2 - 24;
		var contents = LinearLayout.vertical().spacing(8);
		// The faction is used only when the cycle view describes this player; otherwise the name
		// is formatted without one.
		var faction = CycleClient.view != null && CycleClient.view.self().equals(minecraft.player.getUUID())
				? CycleClient.view.faction() : null;
		var displayName = InhabitantNames.format(
				Component.literal(identity.name()),
				identity.color(),
				ProgressionClient.progress.cycle(),
				faction == null ? null : faction.name(),
				faction == null ? 0 : faction.color()
		);
		var name = identitySection(contents, "name")
				.addChild(new StringWidget(displayName, font).setMaxWidth(textWidth, StringWidget.TextOverflow.SCROLLING));
		name.setTooltip(Tooltip.create(displayName));
		identitySection(contents, "bio").addChild(new MultiLineTextWidget(
				identity.bio().isBlank() ? ProgressionService.label("empty_bio") : Component.literal(identity.bio()), font)
				.setMaxWidth(textWidth));
		// The familiar label falls through in order: nothing held, a custom name, a spawn egg's
		// entity type, and finally the item's own name.
		var familiar = egg.isEmpty() ? CompanionClient.label("no_familiar")
				: egg.getCustomName() != null ? egg.getStyledHoverName()
				: egg.getItem() instanceof SpawnEggItem ? SpawnEggItem.getType(egg).getDescription()
				: egg.getHoverName();
		identitySection(contents, "familiar").addChild(new MultiLineTextWidget(familiar, font).setMaxWidth(textWidth));
		CompanionClient.inhabitant(contents, textWidth, font, this);
		contents.addChild(Button.builder(CycleService.label("log"), b -> CycleClient.open(this, "log")).width(textWidth).build());
		// The identity list always opens at the top, and its layout is not kept across rebuilds.
		scroll(contents, contentX + portraitWidth + 12, contentTop, bodyHeight, 0);
	}

	private LinearLayout identitySection(LinearLayout contents, String label) {
		var section = contents.addChild(LinearLayout.vertical().spacing(4));
		section.addChild(new StringWidget(Component.translatable("sanctuary.inhabitant." + label).withStyle(ChatFormatting.GRAY), font));
		return section;
	}

	/**
	 * Wraps the contents in a scroll area of fixed height with its scrollbar on the right. It
	 * positions the area, registers every widget with the screen and restores the given offset on
	 * the scrolling part.
	 */
	private ScrollableLayout scroll(LinearLayout contents, int x, int y, int height, double offset) {
		var scroll = new ScrollableLayout(minecraft, contents, height, ScrollableLayout.ReserveStrategy.RIGHT);
		scroll.setMinHeight(height);
		scroll.arrangeElements();
		scroll.setX(x);
		scroll.setY(y);
		scroll.visitWidgets(widget -> {
			addRenderableWidget(widget);
			if (widget instanceof AbstractScrollArea area) {
				area.setScrollAmount(offset);
			}
		});
		return scroll;
	}

	/**
	 * The label reads "completed" when cost is negative; otherwise it shows the cost as an unlock
	 * for aptitudes and as an upgrade for anything else.
	 */
	private Button purchaseButton(String target, int width) {
		var cost = ProgressionClient.progress.cost(target, ProgressionClient.config);
		var button = Button.builder(cost < 0 ? ProgressionService.label("completed")
				: ProgressionService.label(ProgressRecord.APTITUDES.contains(target) ? "unlock_cost" : "upgrade_cost", cost), b -> {
			pendingTicks = 80;
			message = "";
			purchases.forEach(widget -> widget.active = false);
			ProgressionClient.action(target);
		}).width(width).build();
		// This button stays visible but disabled when it cannot be used, and it needs progress
		// recording, enough levels and no pending request.
		button.active = ProgressionClient.progress.canRecord() && cost >= 0 && minecraft.player != null && minecraft.player.experienceLevel >= cost && pendingTicks == 0;
		purchases.add(button);
		return button;
	}

	/**
	 * Locale.ROOT keeps number formatting the same whatever the player's locale is.
	 */
	private static String number(double value) {
		return NumberFormat.getNumberInstance(Locale.ROOT).format(value);
	}

	private static String percent(double speed) {
		// Turns a multiplier into a percent figure; for example, 0.25 becomes "25".
		return NumberFormat.getNumberInstance(Locale.ROOT).format(speed * 100);
	}

	/**
	 * Receives the reply to a sent action. The message is a label key shown under the panels, and
	 * clearing pendingTicks ends the wait before the rebuild re-enables the buttons.
	 */
	public void accept(String message) {
		this.message = message;
		pendingTicks = 0;
		rebuildWidgets();
	}

	/**
	 * Identity data only appears on the identity page, so other tabs skip the rebuild.
	 */
	public void refreshIdentity() {
		if (tab.equals("identity")) {
			rebuildWidgets();
		}
	}

	@Override
	public void tick() {
		// Rebuilding when the level changes updates which plus and purchase buttons are
		// affordable.
		if (tab.equals("progress") && minecraft.player != null && shownXp != minecraft.player.experienceLevel) {
			rebuildWidgets();
		}
		// No answer arrived in time: show the retry message and re-enable the buttons.
		if (pendingTicks > 0 && --pendingTicks == 0) {
			message = "retry";
			rebuildWidgets();
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		if (tab.equals("progress")) {
			// The panel backgrounds are filled before the superclass renders, so the widgets draw
			// over them.
			graphics.fill(contentX, panelTop, contentX + panel, listBottom, 0x88202020);
			graphics.fill(contentX + panel + 10, panelTop, contentX + contentWidth, listBottom, 0x88202020);
		}
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// If progression stopped mid-session, the header texts that read its state are skipped.
		if (!ProgressionClient.active()) {
			return;
		}
		if (tab.equals("progress")) {
			graphics.text(font, ProgressionService.label("levels", minecraft.player.experienceLevel), contentX, contentTop, 0xffdddddd);
			graphics.text(font, ProgressionService.label(ProgressionClient.operator ? "skills_operator" : "skills"), contentX + 6, panelTop + 3, 0xffa9d7a0);
			graphics.text(font, ProgressionService.label("aptitudes"), contentX + panel + 16, panelTop + 3, 0xffa6cae8);
			if (!message.isEmpty()) {
				// The stored message is a label key, such as "retry" after a timeout, centred just
				// above the content bottom.
				graphics.centeredText(font, ProgressionService.label(message), width / 2, contentBottom - 9, 0xffffffaa);
			}
		}
	}
}
