/*
 * Shows the player's statistics for one category, "general", "items" or "mobs", as a searchable
 * scrolling list inside the discovery frame. init builds the whole widget tree from current state.
 * Every change rebuilds it through rebuildWidgets, which calls init again: search text, the
 * owned/known toggle, new stats, knowledge or a permission change. The first init asks the server
 * for stats, and statsUpdated switches the list from a loading message to entries. The tick
 * counter throttles refresh requests and times out loading after 120 ticks. Item and mob rows open
 * a DetailScreen that lists each stat line.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

public final class DiscoveryStatsScreen extends DiscoveryFrame {
	/**
	 * The stats shown per item, also used by known to decide whether an item counts as seen.
	 */
	private static final List<StatType<Item>> ITEM_STATS = List.of(
			Stats.ITEM_CRAFTED, Stats.ITEM_USED, Stats.ITEM_BROKEN, Stats.ITEM_PICKED_UP, Stats.ITEM_DROPPED);
	private final String category;
	private ScrollableLayout scroll;
	private EditBox search;
	private String query = "";
	/**
	 * Together with ticks this throttles request to one send per 20 ticks; ticks restarts at 0 on
	 * each send.
	 */
	private boolean requested;
	private boolean ready;
	private boolean browseHistory;
	/**
	 * True lists only carried items, false lists every known item; forced back to true whenever
	 * history browsing is not allowed.
	 */
	private boolean owned = true;
	private int ticks;

	public DiscoveryStatsScreen(Screen parent, String category) {
		super(parent);
		this.category = category;
	}

	@Override
	protected void init() {
		initDiscovery(category);
		browseHistory = canBrowseHistory();
		if (!browseHistory) {
			owned = true;
		}
		int controlsY = contentTop;
		search = addRenderableWidget(new EditBox(font, contentX, controlsY, contentWidth - 104, 20, discoveryLabel("search")));
		search.setHint(discoveryLabel("search"));
		search.setMaxLength(128);
		// The box is recreated on every rebuild, so the query is put back here.
		search.setValue(query);
		search.setResponder(value -> {
			query = value;
			// Clearing scroll makes the rebuilt list start at the top instead of keeping the old
			// offset.
			scroll = null;
			refreshContents();
		});
		Button refresh = addRenderableWidget(Button.builder(Component.translatable("sanctuary.blocodex.refresh"), button -> request())
				.bounds(contentX + contentWidth - 100, controlsY, 100, 20).build());
		// Mirrors the condition in request, so the button is only enabled when a click would
		// actually send.
		refresh.active = ticks >= 20 || !requested;
		int top = controlsY + 26;
		if (category.equals("items")) {
			Button filter = addRenderableWidget(Button.builder(discoveryLabel(owned ? "owned" : "known"), button -> {
				owned = !owned;
				scroll = null;
				rebuildWidgets();
			}).bounds(contentX, top, contentWidth, 20).build());
			filter.active = browseHistory;
			filter.setTooltip(Tooltip.create(discoveryLabel(browseHistory ? "item_filter" : "catalogue_required")));
			top += 26;
		}
		LinearLayout contents = LinearLayout.vertical().spacing(6);
		int inner = contentWidth - 18;
		if (!ready) {
			// After 120 ticks with no stats reply the message changes from loading to unavailable.
			contents.addChild(new MultiLineTextWidget(discoveryLabel(ticks >= 120 ? "unavailable" : "loading"), font).setMaxWidth(inner));
		} else {
			if (category.equals("mobs")) {
				contents.addChild(new MultiLineTextWidget(discoveryLabel("mobs_hint"), font).setMaxWidth(inner));
			}
			List<Entry> entries = entries();
			contents.addChild(new StringWidget(discoveryLabel("count", entries.size()), font));
			for (Entry entry : entries) {
				if (category.equals("general")) {
					// General entries carry a single detail line, shown inline with no detail
					// screen.
					contents.addChild(new MultiLineTextWidget(entry.details().getFirst(), font).setMaxWidth(inner));
					continue;
				}
				LinearLayout row = contents.addChild(LinearLayout.horizontal().spacing(4));
				row.defaultCellSetting().alignVerticallyMiddle();
				if (!entry.icon().isEmpty()) {
					row.addChild(new ItemIcon(entry.icon()));
				}
				// When an icon is present the button gives up 22 pixels: the icon's 18-pixel width
				// plus the row's 4-pixel spacing.
				row.addChild(Button.builder(entry.name(), button -> minecraft.gui.setScreen(new DetailScreen(this, entry)))
						.width(inner - (entry.icon().isEmpty() ? 0 : 22))
						.tooltip(Tooltip.create(entry.name()))
						.build());
			}
			if (entries.isEmpty()) {
				contents.addChild(new MultiLineTextWidget(discoveryLabel("empty"), font).setMaxWidth(inner));
			}
		}
		// Read before scroll is replaced, so a rebuild keeps the scroll position unless a handler
		// cleared it first.
		double offset = scroll == null ? 0D : scroll.getScrollAmount();
		scroll = addScroll(contents, top, offset);
		if (!requested) {
			request();
		}
	}

	// Asks the server for fresh statistics, at most once every 20 ticks.
	private void request() {
		// Without a connection nothing is sent and requested stays false, so the next init tries
		// again.
		if ((!requested || ticks >= 20) && minecraft.getConnection() != null) {
			requested = true;
			ticks = 0;
			minecraft.getConnection().send(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.REQUEST_STATS));
		}
	}

	public void statsUpdated() {
		ready = true;
		refreshContents();
	}

	public void knowledgeUpdated() {
		refreshContents();
	}

	// Rebuilds the widgets while keeping the search box focus and cursor.
	private void refreshContents() {
		// rebuildWidgets recreates the search box, so focus and cursor are read from the old one
		// and applied to the new one.
		boolean editing = search != null && search.isFocused();
		int cursor = search == null ? 0 : search.getCursorPosition();
		rebuildWidgets();
		if (editing) {
			search.moveCursorTo(cursor, false);
			setFocused(search);
		}
	}

	@Override
	public void tick() {
		ticks++;
		// At ticks 20 a rebuild enables the refresh button; at 120 it shows the unavailable
		// message if no stats arrived; a change in history permission rebuilds at any time.
		if (browseHistory != canBrowseHistory() || ticks == 20 || (!ready && ticks == 120)) {
			refreshContents();
		}
	}

	private List<Entry> entries() {
		StatsCounter stats = minecraft.player.getStats();
		ArrayList<Entry> entries = new ArrayList<>();
		if (category.equals("general")) {
			// Every custom stat is listed, zero values included; its key is "stat." plus the id
			// with ':' turned into '.'.
			for (Identifier id : BuiltInRegistries.CUSTOM_STAT) {
				Stat<Identifier> stat = Stats.CUSTOM.get(id);
				MutableComponent name = Component.translatable("stat." + id.toString().replace(':', '.'));
				entries.add(new Entry(name, ItemStack.EMPTY, List.of(line(name, stat.format(stats.getValue(stat))))));
			}
		} else if (category.equals("items")) {
			Set<Item> carried = carried();
			for (Item item : BuiltInRegistries.ITEM) {
				// Air is skipped; in owned mode only carried items pass, otherwise known decides.
				if (item == Items.AIR || !(owned ? carried.contains(item) : known(item, carried))) {
					continue;
				}
				ItemStack stack = new ItemStack(item);
				ArrayList<Component> detail = new ArrayList<>();
				for (StatType<Item> type : ITEM_STATS) {
					detail.add(line(type.getDisplayName(), type.get(item).format(stats.getValue(type, item))));
				}
				entries.add(new Entry(stack.getHoverName(), stack, detail));
			}
		} else if (category.equals("mobs")) {
			for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
				int killed = stats.getValue(Stats.ENTITY_KILLED, type);
				int deaths = stats.getValue(Stats.ENTITY_KILLED_BY, type);
				// Mobs the player has neither killed nor been killed by are left out.
				if (killed == 0 && deaths == 0) {
					continue;
				}
				// Types without a spawn egg get an empty icon, which leaves the row without an
				// icon.
				ItemStack icon = SpawnEggItem.byId(type).map(ItemStack::new).orElse(ItemStack.EMPTY);
				entries.add(new Entry(type.getDescription(), icon, List.of(
						line(Stats.ENTITY_KILLED.getDisplayName(), Integer.toString(killed)),
						line(Stats.ENTITY_KILLED_BY.getDisplayName(), Integer.toString(deaths)))));
			}
		}
		// An empty query matches every entry, because every string contains the empty string;
		// results are sorted case-insensitively by displayed name.
		String filter = query.strip().toLowerCase(Locale.ROOT);
		return entries.stream()
				.filter(e -> e.name().getString().toLowerCase(Locale.ROOT).contains(filter))
				.sorted(Comparator.comparing(e -> e.name().getString(), String.CASE_INSENSITIVE_ORDER))
				.toList();
	}

	private boolean known(Item item, Set<Item> carried) {
		// An item is known if it is carried, listed in recipe knowledge by registry id, or has any
		// positive item stat. Recipe knowledge is only consulted while RecipeClient reports it
		// ready and not invalid.
		if (carried.contains(item)) return true;
		if (RecipeClient.ready && !RecipeClient.invalid && RecipeClient.knowledge != null
				&& RecipeClient.knowledge.items.contains(BuiltInRegistries.ITEM.getKey(item).toString())) return true;
		return ITEM_STATS.stream().anyMatch(type -> minecraft.player.getStats().getValue(type, item) > 0);
	}

	private Set<Item> carried() {
		Set<Item> items = new HashSet<>();
		// Scans the main inventory plus the overflow and accessory containers, keeping only item
		// types, not counts.
		for (Container container : List.of(minecraft.player.getInventory(), SanctuaryOverflowAccess.of(minecraft.player), AccessoryAccess.of(minecraft.player))) {
			for (int i = 0; i < container.getContainerSize(); i++) {
				if (!container.getItem(i).isEmpty()) {
					items.add(container.getItem(i).getItem());
				}
			}
		}
		return items;
	}

	private static Component line(Component name, String value) {
		return discoveryLabel("stat", name, value);
	}

	private ScrollableLayout addScroll(LinearLayout contents, int top, double offset) {
		// At least 20 pixels high even when top is at or below contentBottom.
		int height = Math.max(20, contentBottom - top);
		ScrollableLayout result = new ScrollableLayout(minecraft, contents, height, ScrollableLayout.ReserveStrategy.RIGHT);
		result.setMinHeight(height);
		result.arrangeElements();
		result.setX(contentX);
		result.setY(top);
		// Each widget is registered with the screen, and scroll areas get the saved offset back.
		result.visitWidgets(widget -> {
			addRenderableWidget(widget);
			if (widget instanceof AbstractScrollArea area) {
				area.setScrollAmount(offset);
			}
		});
		return result;
	}

	/**
	 * details holds one formatted line per stat, each built by line.
	 */
	private record Entry(Component name, ItemStack icon, List<Component> details) {
	}

	private static final class ItemIcon extends AbstractWidget {
		private final ItemStack stack;

		ItemIcon(ItemStack stack) {
			// A fixed 18 by 20 cell whose message, used for narration, is the stack's hover name.
			super(0, 0, 18, 20, stack.getHoverName());
			this.stack = stack;
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int x, int y, float delta) {
			// Drawn one pixel right and two down inside the cell.
			graphics.item(stack, getX() + 1, getY() + 2);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}

	private static final class DetailScreen extends BlocodexFrame {
		private final Entry entry;

		DetailScreen(Screen parent, Entry entry) {
			super(parent);
			this.entry = entry;
		}

		@Override
		protected void init() {
			// Lists the icon and then each stat line in a scroll area spanning the full content
			// height.
			initFrame("blocks", entry.name());
			LinearLayout contents = LinearLayout.vertical().spacing(10);
			contents.addChild(new ItemIcon(entry.icon()));
			for (Component detail : entry.details()) {
				contents.addChild(new MultiLineTextWidget(detail, font).setMaxWidth(contentWidth - 18));
			}
			ScrollableLayout list = new ScrollableLayout(minecraft, contents, Math.max(20, contentBottom - contentTop), ScrollableLayout.ReserveStrategy.RIGHT);
			list.arrangeElements();
			list.setX(contentX);
			list.setY(contentTop);
			list.visitWidgets(this::addRenderableWidget);
		}
	}
}
