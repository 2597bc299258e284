/*
 * Base for discovery screens that draws a row of five category buttons across the top of the
 * content area. Clicking a category replaces the screen with the matching one, keeping the same
 * parent, and the button for the current category is disabled. canBrowseHistory decides whether
 * history browsing is allowed.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class DiscoveryFrame extends BlocodexFrame {
  private static final String[] CATEGORIES =
    {"general", "blocks", "items", "mobs", "recipes"};

  protected DiscoveryFrame(Screen parent) {
    super(parent);
  }

  protected final void initDiscovery(String selected) {
    initFrame("blocks");

    int gap = 4;
    // Five buttons share the width with four gaps, e.g. contentWidth 220 gives (220 - 16) / 5 =
    // 40.
    int buttonWidth = (contentWidth - gap * 4) / 5;

    for (int i = 0; i < CATEGORIES.length; i++) {
      var category = CATEGORIES[i];
      var button = addRenderableWidget(Button.builder(
        discoveryLabel(category), b -> open(category))
        .bounds(contentX + i * (buttonWidth + gap), contentTop, buttonWidth, 20)
        .build());
      button.active = !category.equals(selected);
    }

    // Moves the content start below the 20-pixel row plus a 6-pixel margin, so subclasses lay out
    // beneath it.
    contentTop += 26;
  }

  private void open(String category) {
    var gui = minecraft.gui;

    gui.setScreen(switch (category) {
      case "blocks" -> new SanctuaryBlocodexScreen(parent);
      case "recipes" -> new RecipeScreen(parent);
      // General, items and mobs all open the stats screen, which is told which category to show.
      default -> new DiscoveryStatsScreen(parent, category);
    });
  }

  public static Component discoveryLabel(String key, Object... args) {
    return Component.translatable("sanctuary.discovery." + key, args);
  }

  static boolean canBrowseHistory() {
    // Operators may always browse; otherwise every recipe condition must hold, since && binds
    // tighter than ||.
    return ProgressionClient.operator
      || RecipeClient.ready
      && !RecipeClient.invalid
      && RecipeClient.knowledge != null
      && RecipeClient.knowledge.learned();
  }
}
