/*
 * Screen for the cycle pages, in two tab pairs: cycle with log, and faction with faction_log. init
 * rebuilds every widget from CycleClient.view and ProgressionClient state, so any change is shown
 * by calling rebuildWidgets. Risky choices first store a Confirmation and rebuild into a confirm
 * page, and only its confirm button sends. Each send starts an 80-tick pending countdown that
 * keeps buttons disabled until accept, called when a snapshot arrives, or until tick times it out
 * and requests a fresh snapshot.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.cycle.CycleService;
import fr.ixrerix.sanctuary.cycle.CycleStore;
import fr.ixrerix.sanctuary.cycle.CycleView;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public final class CycleFactionScreen extends BlocodexFrame {
  /**
   * Holds the chosen action together with the cycle and progress revisions captured at the moment
   * of choosing, so the request carries the state the player was looking at.
   */
  private record Confirmation(String action, String subject, String value,
      String display, int revision, int progressRevision) {}

  /**
   * The typed names live here because the edit boxes are recreated on every rebuild and reloaded
   * from these fields.
   */
  private String tab, createName = "", inviteName = "";
  private Confirmation confirmation;
  /**
   * Ticks left to wait for a server answer; 0 means idle, and any other value keeps every action
   * button disabled.
   */
  private int pending;
  /**
   * Translation key shown in place of the server message; tick sets it to "retry" after a timeout.
   */
  private String localMessage = "";
  /**
   * Experience level when the page was last built; tick compares against it so the create button
   * follows level changes.
   */
  private int innerWidth, shownLevels;
  /**
   * Every button made through button(), collected so a send can disable them all at once.
   */
  private final List<Button> actions = new ArrayList<>();
  /**
   * Kept between rebuilds only to read back its scroll offset; setting it to null makes the next
   * build start at the top.
   */
  private ScrollableLayout scroll;

  public CycleFactionScreen(Screen parent, String tab) {
    super(parent);
    this.tab = tab;
  }

  @Override
  protected void init() {
    shownLevels = minecraft.player == null ? 0 : minecraft.player.experienceLevel;
    // The cycle tab passes "progress" as the frame's selection and every other tab passes
    // "history".
    initFrame(tab.equals("cycle") ? "progress" : "history", CycleService.label(tab));

    actions.clear();
    // Never narrower than 120, e.g. a contentWidth of 100 gives 120 rather than 84.
    innerWidth = Math.max(120, contentWidth - 16);

    var contents = LinearLayout.vertical().spacing(8);

    // Stays on the loading text until both the cycle snapshot and the progression data are
    // present.
    if (CycleClient.view == null || !ProgressionClient.active()) {
      text(contents, "loading");
    } else if (confirmation != null) {
      initConfirmation(contents);
    } else {
      var view = CycleClient.view;

      if (!factionPage()) {
        // Arguments are the next prestige, the current one and the charges, e.g. prestige 2 gives
        // 3, 2.
        text(contents, "summary", view.prestige() + 1, view.prestige(), view.charges());
      }

      var navigation = contents.addChild(LinearLayout.horizontal().spacing(4));

      // Each page pair gets two buttons, each half the inner width less the 4-pixel gap between
      // them.
      for (var target : factionPage()
          ? new String[] {"faction", "faction_log"}
          : new String[] {"cycle", "log"}) {
        var button = navigation.addChild(Button.builder(
          CycleService.label(target), b -> {
            // Switching tab resets the scroll and local message, then asks for a fresh snapshot.
            tab = target;
            scroll = null;
            localMessage = "";
            rebuildWidgets();
            CycleClient.refresh();
          }).width((innerWidth - 4) / 2).build());
        // The button for the tab already shown is disabled.
        button.active = !target.equals(tab);
      }

      // A local message, such as the timeout notice, takes precedence over the server's message.
      if (!localMessage.isEmpty()) {
        text(contents, localMessage);
      } else if (!view.message().isEmpty()) {
        text(contents, view.message());
      }

      switch (tab) {
        case "cycle" -> initCycle(contents);
        case "faction" -> initFaction(contents);
        case "log" -> initLog(contents);
        case "faction_log" -> initFactionLog(contents);
        // The tab given to the constructor must be one of these four names or init throws.
        default -> throw new IllegalArgumentException("Unknown cycle page");
      }
    }

    // Keep the scroll position across rebuilds
    var offset = scroll == null ? 0.0 : scroll.getScrollAmount();
    // Viewport height is at least 20 even when the frame leaves less room.
    var height = Math.max(20, contentBottom - contentTop);
    scroll = new ScrollableLayout(minecraft, contents, height,
      ScrollableLayout.ReserveStrategy.RIGHT);
    scroll.setMinHeight(height);
    scroll.arrangeElements();
    scroll.setX(contentX);
    scroll.setY(contentTop);
    scroll.visitWidgets(widget -> {
      addRenderableWidget(widget);
      if (widget instanceof AbstractScrollArea area) area.setScrollAmount(offset);
    });
  }

  private boolean factionPage() {
    return tab.equals("faction") || tab.equals("faction_log");
  }

  private void initFactionLog(LinearLayout contents) {
    button(contents, CycleService.label("refresh"), CycleClient::refresh, true);
    text(contents, "log_hint");

    // Only events whose type starts with sanctuary:faction_ appear on this page.
    var events = CycleClient.view.history().stream()
      .filter(e -> e.type().startsWith("sanctuary:faction_"))
      .toList();

    for (var event : events) logLine(contents, event);

    if (events.isEmpty()) text(contents, "log_empty");
  }

  private void logLine(LinearLayout contents, CycleView.Log event) {
    // The label key drops the sanctuary: prefix, so a type "sanctuary:x" becomes "event.x"; a
    // faction_create paid in levels becomes "event.faction_create_levels".
    text(contents, "log_line", stamp(event.at()), CycleService.label(
      "event." + event.type().substring("sanctuary:".length()) +
      (event.type().equals("sanctuary:faction_create") &&
       "levels".equals(event.currency()) ? "_levels" : ""),
      event.actor(), event.faction(), event.target(), event.amount(), event.capacity()));
  }

  private void text(LinearLayout contents, String key, Object... args) {
    contents.addChild(new MultiLineTextWidget(CycleService.label(key, args), font)
      .setMaxWidth(innerWidth));
  }

  private void literal(LinearLayout contents, Component value) {
    contents.addChild(new MultiLineTextWidget(value, font).setMaxWidth(innerWidth));
  }

  private Button button(LinearLayout contents, Component title,
      Runnable action, boolean enabled) {
    var button = contents.addChild(
      Button.builder(title, b -> action.run()).width(innerWidth).build());
    // A button is enabled only when the caller allows it and no request is pending.
    button.active = enabled && pending == 0;
    actions.add(button);
    return button;
  }

  private void initCycle(LinearLayout contents) {
    var progress = ProgressionClient.progress;
    var config = CycleClient.view.config();

    // Shows six minus the remaining count, e.g. 2 remaining shows 4.
    text(contents, "completion", 6 - progress.remaining().size());

    for (var skill : ProgressRecord.SKILLS) {
      text(contents, "skill", ProgressionService.label(skill),
        progress.rank(skill), ProgressRecord.cap(skill));
    }

    button(contents, CycleService.label("cycle_progress"), () -> {
      // When this screen was opened from the progression screen, closing returns there instead of
      // stacking another screen.
      if (parent instanceof ProgressionScreen) onClose();
      else ProgressionClient.open(this, "progress");
    }, true);
    text(contents, "xp_hint");
    text(contents, "reward", config.reward());
    text(contents, "retained");
    text(contents, "reset");
    text(contents, config.keepXp() ? "xp_kept" : "xp_reset");
    // New game plus is enabled only once progress is complete, and it goes through the confirm
    // page.
    button(contents, CycleService.label("ngp"), () ->
      confirm("ngp", "", "", ""), progress.complete());
  }

  private EditBox edit(LinearLayout contents, String key, String value,
      int length, Consumer<String> responder) {
    var edit = contents.addChild(
      new EditBox(font, innerWidth, 20, CycleService.label(key)));
    edit.setMaxLength(length);
    // The value is set before the responder, so restoring the saved text does not trigger the
    // responder.
    edit.setValue(value);
    edit.setHint(CycleService.label(key));
    edit.setResponder(responder);
    return edit;
  }

  private void initFaction(LinearLayout contents) {
    var view = CycleClient.view;
    var faction = view.faction();
    var config = view.config();

    text(contents, "faction_hint");

    if (faction == null) {
      text(contents, "founding_path", config.reward());
      text(contents, "creation_price", config.creationLevels(), config.initialCapacity());

      // This first responder is replaced below once the create button exists, so typing also
      // updates whether it is enabled.
      var name = edit(contents, "name", createName, 32, v -> createName = v);
      var create = button(contents, CycleService.label("create"),
        () -> confirm("create", "", createName.strip(), createName.strip()), canCreate());
      name.setResponder(v -> {
        createName = v;
        create.active = canCreate();
      });
    } else {
      literal(contents, Component.literal(faction.name())
        .withStyle((UnaryOperator<Style>) s -> s.withColor(faction.color())));
      text(contents, "capacity", faction.members().size(), faction.capacity());
      button(contents, CycleService.label("expansion_price", config.expansionCost()),
        () -> confirm("expand", "", "", faction.name()), view.charges() >=
        config.expansionCost() && faction.capacity() < config.maxMembers());

      // Ownership compares the faction owner's id with the player's own id from the snapshot.
      boolean owner = faction.owner().equals(view.self());

      if (owner) {
        var name = edit(contents, "invite_name", inviteName, 36, v -> inviteName = v);
        var invite = button(contents, CycleService.label("invite"),
          () -> send("invite", inviteName.strip(), ""), canInvite());
        name.setResponder(v -> {
          inviteName = v;
          invite.active = canInvite();
        });
      }

      for (var member : faction.members()) {
        text(contents, member.id().equals(faction.owner()) ? "owner" : "member", member.name());

        // Owners get transfer and kick buttons for each other member, never for themselves.
        if (owner && !member.id().equals(view.self())) {
          button(contents, CycleService.label("transfer_to", member.name()), () ->
            confirm("transfer", member.id().toString(), "", member.name()), true);
          button(contents, CycleService.label("kick_who", member.name()), () ->
            confirm("kick", member.id().toString(), "", member.name()), true);
        }
      }

      for (var invitation : faction.invitations()) {
        text(contents, "outgoing", invitation.name(), stamp(invitation.expires()));
        button(contents, CycleService.label("revoke"),
          () -> send("revoke", invitation.id().toString(), ""), true);
      }

      button(contents, CycleService.label(owner ? "dissolve" : "leave"), () ->
        confirm(owner ? "dissolve" : "leave", "", "", faction.name()), true);
    }

    for (var invitation : view.invitations()) {
      text(contents, "incoming", invitation.name(), stamp(invitation.expires()));
      button(contents, CycleService.label("accept"),
        () -> send("accept", invitation.id().toString(), ""), faction == null);
      button(contents, CycleService.label("decline"),
        () -> send("decline", invitation.id().toString(), ""), true);
    }
  }

  private void initLog(LinearLayout contents) {
    button(contents, CycleService.label("refresh"), () -> {
      CycleClient.refresh();
      ProgressionClient.action("refresh");
    }, true);
    text(contents, "log_events");
    text(contents, "log_hint");

    for (var event : CycleClient.view.history()) logLine(contents, event);
    if (CycleClient.view.history().isEmpty()) text(contents, "log_empty");

    // The stored cycle is shown plus one, e.g. cycle 0 is shown as 1.
    text(contents, "log_purchases", ProgressionClient.progress.cycle() + 1);
    text(contents, "log_purchases_hint");

    var history = ProgressionClient.progress.history();

    // Purchases are listed in the reverse of their stored order.
    for (var event : history.reversed()) {
      // Refund entries carry a remove_ prefix, and substring(7) strips those seven characters,
      // e.g. "remove_x" is labelled as "x".
      boolean refund = event.target().startsWith("remove_");
      literal(contents, ProgressionService.label(
        refund ? "history_refund" : "history_purchase",
        stamp(event.at()),
        ProgressionService.label(refund ? event.target().substring(7) : event.target()),
        event.cost()));
    }

    if (history.isEmpty()) text(contents, "log_purchases_empty");
    literal(contents, ProgressionService.label("history_created",
      stamp(ProgressionClient.identity.createdAt())));
  }

  private boolean canCreate() {
    // Creating requires no pending request, a player, enough experience levels and a stripped name
    // that passes validName.
    return pending == 0 && minecraft.player != null &&
      minecraft.player.experienceLevel >= CycleClient.view.config().creationLevels() &&
      CycleStore.validName(createName.strip());
  }

  private boolean canInvite() {
    var faction = CycleClient.view.faction();
    // Inviting requires no pending request, a non-blank name, and a faction with fewer members
    // than its capacity.
    return pending == 0 && !inviteName.isBlank() && faction != null &&
      faction.members().size() < faction.capacity();
  }

  public void refreshProgress() {
    // Redraws after a progression change, but not during a confirm page or a pending request, so
    // neither is interrupted.
    if (confirmation == null && pending == 0) rebuildWidgets();
  }

  private static String stamp(String at) {
    // Reads characters 0 to 9 and 11 to 15 of the stamp, dropping the separator at position 10 and
    // everything after 16; a string shorter than 16 characters throws.
    return at.substring(0, 10) + " " + at.substring(11, 16) + " UTC";
  }

  private void confirm(String action, String subject, String value, String display) {
    // Revisions are captured now, not when the player confirms.
    confirmation = new Confirmation(action, subject, value, display,
      CycleClient.view.revision(), ProgressionClient.progress.revision());
    // Clearing scroll makes the confirm page open at the top.
    scroll = null;
    rebuildWidgets();
  }

  private void initConfirmation(LinearLayout contents) {
    var intent = confirmation;
    var config = CycleClient.view.config();

    text(contents, "confirm_title", CycleService.label(intent.action));
    if (!intent.display.isEmpty()) literal(contents, Component.literal(intent.display));

    if (intent.action.equals("ngp")) {
      text(contents, "retained");
      text(contents, "reset");
      text(contents, config.keepXp() ? "xp_kept" : "xp_reset");
      text(contents, "recovery");
      text(contents, "reward", config.reward());
    } else text(contents, "confirm_" + intent.action,
        intent.action.equals("create") ? config.creationLevels() : config.expansionCost(),
        config.initialCapacity());

    button(contents, CycleService.label("confirm"), () -> {
      // Waits 80 ticks for a reply; the confirmation stays set, so the confirm page remains until
      // accept or the timeout clears it.
      pending = 80;
      actions.forEach(b -> b.active = false);
      CycleClient.send(intent.action, intent.subject, intent.value,
        intent.revision, intent.progressRevision);
    }, true);
    button(contents, CycleService.label("cancel"), () -> {
      // Cancelling sends nothing and returns to the normal page.
      confirmation = null;
      scroll = null;
      rebuildWidgets();
    }, true);
  }

  private void send(String action, String subject, String value) {
    // Direct sends use the revisions current at click time.
    pending = 80;
    localMessage = "";
    actions.forEach(b -> b.active = false);
    CycleClient.send(action, subject, value,
      CycleClient.view.revision(), ProgressionClient.progress.revision());
  }

  public void accept() {
    // A confirmation is dropped only when a request was pending; a snapshot arriving while the
    // player is still deciding leaves the confirm page open.
    if (pending > 0) {
      pending = 0;
      confirmation = null;
      scroll = null;
    }
    localMessage = "";
    rebuildWidgets();
  }

  @Override
  public void tick() {
    // The faction tab is rebuilt when the level changes so the create button's state follows it.
    if (pending == 0 && confirmation == null && tab.equals("faction") &&
        minecraft.player != null && shownLevels != minecraft.player.experienceLevel) {
      rebuildWidgets();
    }
    // No answer from the server in time: drop the request and ask for a fresh snapshot
    if (pending > 0 && --pending == 0) {
      confirmation = null;
      localMessage = "retry";
      scroll = null;
      rebuildWidgets();
      CycleClient.refresh();
    }
  }
}
