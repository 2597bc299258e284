/*
 * Builds a scrollable familiar panel from the static client state in FamiliarClient,
 * CompanionClient and ProgressionClient, plus the item in the player's familiar accessory slot.
 * Its buttons send action strings through FamiliarClient.action. When accept is called, it
 * compares a key built from that state with the key saved by the last init and rebuilds the
 * widgets only if they differ. Each rebuild carries over the previous scroll offset. Health is not
 * part of the key, so the inner Health widget reads the bond live each frame instead.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.companion.CompanionType;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarBond;
import fr.ixrerix.sanctuary.familiar.FamiliarLevels;
import fr.ixrerix.sanctuary.familiar.FamiliarPersonality;
import fr.ixrerix.sanctuary.familiar.FamiliarProfile;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

public final class FamiliarScreen extends BlocodexFrame {
	/**
	 * Key captured by the last init. It starts empty, which equals key() while no profile exists,
	 * so accept does not rebuild until a profile arrives.
	 */
	private String structure = "";
	/**
	 * Kept across rebuilds only so that the next init can read the old scroll amount before
	 * replacing it.
	 */
	private ScrollableLayout scroll;

	public FamiliarScreen(Screen parent) {
		super(parent);
	}

	@Override
	public void accept() {
		var next = key();
		// Rebuilding throws away all widgets, so it is skipped when nothing shown in the layout
		// has changed.
		if (!next.equals(structure)) rebuildWidgets();
	}

	private String key() {
		// Joins every value that changes the layout with "/". A null profile gives "", and a null
		// bond or view contributes an empty segment. Health, memories and temperament are not
		// included, so changes to them alone do not trigger accept's rebuild.
		return FamiliarClient.profile == null ? "" : FamiliarClient.profile.id() + "/" + (FamiliarClient.bond == null ? "" : FamiliarClient.bond.id() + "/" + FamiliarClient.bond.variant() + "/" + FamiliarClient.bond.recalled() + "/" + FamiliarClient.bond.learned()) + "/" + (FamiliarClient.view == null ? "" : FamiliarClient.view.work() + "/" + FamiliarClient.view.fighting() + "/" + FamiliarClient.view.message()) + "/" + (CompanionClient.record != null && CompanionClient.record.unlocked()) + "/" + CompanionClient.studied + "/" + ProgressionClient.operator;
	}

	@Override
	protected void init() {
		initFrame("identity", FamiliarBattle.label("title"));
		// Saved before building so that accept compares against exactly the state this layout was
		// built from.
		structure = key();
		var layout = LinearLayout.vertical().spacing(6);
		var width = contentWidth - 28;
		var profile = FamiliarClient.profile;
		var bond = FamiliarClient.bond;
		// Either half missing shows only the unavailable text, but the view message and controls
		// below are still added.
		if (profile == null || bond == null) {
			layout.addChild(new MultiLineTextWidget(FamiliarBattle.label("unavailable"), font).setMaxWidth(width));
		} else {
			// The title uses the stack's custom name if it has one, otherwise the description of
			// the spawn egg's entity type.
			var stack = AccessoryAccess.of(minecraft.player).getItem(AccessoryContainer.FAMILIAR);
			layout.addChild(new StringWidget(stack.getCustomName() == null ? SpawnEggItem.getType(stack).getDescription() : stack.getCustomName(), font));
			layout.addChild(new InhabitantCompanionWidget(width, 50, stack));
			layout.addChild(new Health(width));
			layout.addChild(Button.builder(FamiliarBattle.label("xp.title"), button -> minecraft.gui.setScreen(new FamiliarExperienceScreen(this))).width(width).build());
			layout.addChild(new MultiLineTextWidget(FamiliarClient.text(profile.roleFr(), profile.roleEn()), font).setMaxWidth(width));
			var personality = FamiliarPersonality.of(bond);
			layout.addChild(new StringWidget(FamiliarBattle.label("personality", personality.label()), font));
			layout.addChild(new MultiLineTextWidget(personality.help(), font).setMaxWidth(width));
			var commands = layout.addChild(LinearLayout.vertical().spacing(3));
			var orders = commands.addChild(LinearLayout.horizontal().spacing(4));
			// Two buttons per row with 4 px spacing: width 200 gives 98 + 4 + 98. An odd remainder
			// is dropped by the integer division.
			var buttonWidth = (width - 4) / 2;
			// Order buttons pass close = true, so they send the action and then close the screen.
			orders.addChild(button("follow", buttonWidth, true));
			orders.addChild(button("engage", buttonWidth, true));
			var protection = commands.addChild(LinearLayout.horizontal().spacing(4));
			protection.addChild(button("protect", buttonWidth, true));
			protection.addChild(button("recall", buttonWidth, true));
			layout.addChild(Button.builder(FamiliarBattle.label("duel.title"), button -> FamiliarClient.action("duel_open")).width(width).build());
			layout.addChild(new MultiLineTextWidget(FamiliarBattle.label("orders_help"), font).setMaxWidth(width));
			var work = FamiliarClient.view != null && FamiliarClient.view.work();
			// The active technique is the variant when the bond has it selected, otherwise the
			// signature. It feeds the power name, help and stats shown when not in work mode.
			var technique = bond.variant() ? profile.variant() : profile.signature();
			var type = CompanionTooltips.type(stack);
			var label = CompanionClient.label(type.id() + ".active_name");
			layout.addChild(new MultiLineTextWidget(FamiliarBattle.label("selected_power", work ? label : FamiliarClient.name(technique)), font).setMaxWidth(width));
			layout.addChild(new StringWidget(FamiliarBattle.label("technique"), font));
			var techniques = layout.addChild(LinearLayout.horizontal().spacing(4));
			var fighting = FamiliarClient.view != null && FamiliarClient.view.fighting();
			var signature = techniques.addChild(Button.builder(FamiliarClient.name(profile.signature()), button -> FamiliarClient.action("signature")).width(buttonWidth).build());
			// Signature is enabled only outside combat and when it is not already the choice, that
			// is in work mode or with the variant selected.
			signature.active = !fighting && (work || bond.variant());
			var variant = techniques.addChild(Button.builder(FamiliarClient.name(profile.variant()), button -> FamiliarClient.action("variant")).width(buttonWidth).build());
			// Variant mirrors the signature rule, and it additionally requires the bond to have
			// learned it and the companion record to be unlocked.
			variant.active = !fighting && (work || !bond.variant()) && bond.learned() && CompanionClient.record != null && CompanionClient.record.unlocked();
			var toggle = layout.addChild(Button.builder(FamiliarBattle.label(work ? "work_selected" : "work"), button -> FamiliarClient.action("work")).width(width).build());
			// The && binds tighter than ||, so an operator unlocks work mode even with no record.
			var unlocked = ProgressionClient.operator || CompanionClient.record != null && CompanionClient.record.unlocked();
			// Disabled while already in work mode. Leaving work mode goes through the technique
			// buttons above.
			toggle.active = !fighting && !work && unlocked;
			toggle.setTooltip(Tooltip.create(FamiliarBattle.label(unlocked ? "work_help" : "work_locked", CompanionClient.controls())));
			if (!unlocked) layout.addChild(new MultiLineTextWidget(FamiliarBattle.label("work_locked"), font).setMaxWidth(width));
			if (work) {
				layout.addChild(new MultiLineTextWidget(FamiliarBattle.label("work_help", CompanionClient.controls()), font).setMaxWidth(width));
				if (CompanionClient.studied) layout.addChild(new MultiLineTextWidget(CompanionClient.label(type.id() + ".active"), font).setMaxWidth(width));
			} else {
				layout.addChild(new MultiLineTextWidget(FamiliarClient.help(technique), font).setMaxWidth(width));
				// Windup and cooldown are divided by 20 for display: a windup of 30 shows as 1.5.
				layout.addChild(new MultiLineTextWidget(FamiliarBattle.label("technique_stats", technique.windup() / 20f, technique.cooldown() / 20f), font).setMaxWidth(width));
			}
			// Progress toward learning shows a check or a dot for each of the three memory keys
			// the bond must hold.
			if (!bond.learned()) layout.addChild(new MultiLineTextWidget(FamiliarBattle.label("learning", bond.memories().containsKey("signature") ? "✓" : "·", bond.memories().containsKey("defence") ? "✓" : "·", bond.memories().containsKey("journey") ? "✓" : "·"), font).setMaxWidth(width));
			// Care passes close = false, so the screen stays open after the action.
			layout.addChild(button("care", width, false));
			layout.addChild(new MultiLineTextWidget(FamiliarBattle.label("care_help"), font).setMaxWidth(width));
			layout.addChild(new StringWidget(FamiliarBattle.label("memories"), font));
			// Copying into a TreeMap lists the memories sorted by key, whatever order the bond's
			// map iterates in.
			for (var memory : new TreeMap<>(bond.memories()).entrySet()) layout.addChild(new MultiLineTextWidget(FamiliarBattle.label("memory." + memory.getKey(), memory.getValue()), font).setMaxWidth(width));
			layout.addChild(new MultiLineTextWidget(FamiliarBattle.label("temperament." + bond.temperament()), font).setMaxWidth(width));
		}
		if (FamiliarClient.view != null && !FamiliarClient.view.message().isEmpty()) layout.addChild(new MultiLineTextWidget(FamiliarClient.feedback(FamiliarClient.view.message()), font).setMaxWidth(width));
		layout.addChild(new MultiLineTextWidget(FamiliarClient.controls(), font).setMaxWidth(width));
		// Read before scroll is replaced. On the first build there is no previous layout, so the
		// offset is 0.
		var offset = scroll == null ? 0 : scroll.getScrollAmount();
		// The height never drops below 24, even if the content area is smaller.
		scroll = new ScrollableLayout(minecraft, layout, Math.max(24, contentBottom - contentTop), ScrollableLayout.ReserveStrategy.RIGHT);
		scroll.setPosition(contentX + 8, contentTop);
		scroll.arrangeElements();
		scroll.visitWidgets(visible -> {
			addRenderableWidget(visible);
			// Each scroll area gets the old offset back, so a rebuild triggered by accept does not
			// jump to the top.
			if (visible instanceof AbstractScrollArea area) area.setScrollAmount(offset);
		});
	}

	/**
	 * Shared builder for action buttons. The label key and the action string sent are the same
	 * word.
	 */
	private Button button(String action, int width, boolean close) {
		return Button.builder(FamiliarBattle.label(action), ignored -> {
			FamiliarClient.action(action);
			if (close) minecraft.gui.setScreen(null);
		}).width(width).build();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * A 24 px tall widget: the text line sits at the top and a 5 px bar at y + 12.
	 */
	private final class Health extends AbstractWidget {
		Health(int width) {
			super(0, 0, width, 24, FamiliarBattle.label("health"));
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
			var bond = FamiliarClient.bond;
			var profile = FamiliarClient.profile;
			if (bond == null || profile == null) return;
			// Fill ratio is the bond's health over the profile's health, clamped to 0..1. For
			// example, 15 / 20 gives 0.75, which fills 150 px of a 200 px bar.
			var ratio = Math.clamp(bond.health() / profile.health(), 0f, 1f);
			var filled = (int) (getWidth() * ratio);
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/experience_bar_background"), getX(), getY() + 12, getWidth(), 5);
			// Draws the progress sprite as if it were the full widget width but crops it to the
			// filled pixels, so the bar is cut rather than stretched.
			if (filled > 0) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/experience_bar_progress"), getWidth(), 5, 0, 0, getX(), getY() + 12, filled, 5);
			// At zero health the widget shows the knockout countdown. Otherwise the numbers come
			// from FamiliarLevels rather than straight from bond.health().
			var text = bond.health() <= 0f
					? FamiliarBattle.label("ko_time", FamiliarClient.remaining(bond.knockedOutUntil()))
					: FamiliarBattle.label("health_value", FamiliarExperienceScreen.number(FamiliarLevels.current(bond)), FamiliarExperienceScreen.number(FamiliarLevels.maximum(profile, bond)));
			graphics.text(font, text, getX(), getY(), 0xFFFFFFFF, false);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}
}
