/*
 * Screen that shows the recipe catalogue status using RecipeClient's static state.
 * RecipeClient.accept calls refresh when a snapshot arrives, and refresh rebuilds the widgets
 * through init. init lays the entries out in a vertical list, wraps that list in a scrollable
 * layout and registers its widgets. It carries the previous scroll offset over, so the view does
 * not jump on each rebuild.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.recipes.RecipeKnowledge;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;

public final class RecipeScreen extends DiscoveryFrame {
	private ScrollableLayout scroll;

	public RecipeScreen(Screen parent) {
		super(parent);
	}

	public void refresh() {
		rebuildWidgets();
	}

	@Override protected void init() {
		initDiscovery("recipes");
		// The text width never drops below 100, even in a narrow frame.
		int inner = Math.max(100, contentWidth - 24);
		LinearLayout list = LinearLayout.vertical().spacing(8);
		list.addChild(new StringWidget(RecipeClient.label("title"), font));
		list.addChild(new MultiLineTextWidget(RecipeClient.label("manual"), font).setMaxWidth(inner));
		// accept leaves ready true with invalid false only after the knowledge has been parsed, so
		// data is used only in this branch.
		if (RecipeClient.ready && !RecipeClient.invalid) {
			RecipeKnowledge data = RecipeClient.knowledge;
			list.addChild(new StringWidget(RecipeClient.label(RecipeClient.operator ? "operator_view" : "inhabitant_view"), font));
			list.addChild(new StringWidget(RecipeClient.label("counts", data.items.size(), data.recipes.size()), font));
			// The purchase section appears only while the catalogue is active and not yet learned.
			if (RecipeClient.active && !data.learned()) RecipeClient.aptitude(list, inner, font);
			Button open = list.addChild(Button.builder(RecipeClient.label("open"), b -> SanctuaryJeiPlugin.open()).width(inner).build());
			// Opening needs both access permission and a loaded plugin runtime.
			open.active = RecipeClient.allowed() && SanctuaryJeiPlugin.runtime() != null;
			list.addChild(new MultiLineTextWidget(RecipeClient.label("keys"), font).setMaxWidth(inner));
			list.addChild(new StringWidget(RecipeClient.label("collections", data.collections.size()), font));
			for (String c : data.collections) list.addChild(new MultiLineTextWidget(RecipeClient.collectionName(c), font).setMaxWidth(inner));
		} else list.addChild(new MultiLineTextWidget(RecipeClient.label(RecipeClient.invalid ? "invalid" : "loading"), font).setMaxWidth(inner));
		list.arrangeElements();
		// Keep the scroll position across rebuilds
		double offset = scroll == null ? 0d : scroll.getScrollAmount();
		// The viewport height is at least 24 even when the content area is smaller.
		scroll = new ScrollableLayout(minecraft, list, Math.max(24, contentBottom - contentTop), ScrollableLayout.ReserveStrategy.RIGHT);
		scroll.setMinHeight(Math.max(24, contentBottom - contentTop));
		scroll.arrangeElements();
		scroll.setX(contentX + 6);
		scroll.setY(contentTop);
		scroll.visitWidgets(widget -> {
			addRenderableWidget(widget);
			// The saved offset is applied to each scroll area visited, restoring the position in
			// the new layout.
			if (widget instanceof net.minecraft.client.gui.components.AbstractScrollArea area) area.setScrollAmount(offset);
		});
	}
}
