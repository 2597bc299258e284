/*
 * Keeps the latest cycle snapshot from the server in view and sends cycle actions back. Snapshot
 * JSON is parsed on the client thread, then an open CycleFactionScreen or ProgressionScreen is
 * told to redraw from it. view is reset to null on disconnect and when a configuration phase
 * starts, so screens show their loading state until the next snapshot arrives. open shows the
 * faction screen first, then asks for fresh cycle and progression data.
 */
package fr.ixrerix.sanctuary.client;

import com.google.gson.Gson;

import fr.ixrerix.sanctuary.cycle.CyclePayloads;
import fr.ixrerix.sanctuary.cycle.CycleView;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class CycleClient {
  /**
   * Shared with the screens, which read it directly; null means no snapshot has arrived for this
   * connection.
   */
  public static CycleView view;

  private CycleClient() {}

  public static void register() {
    // The three configuration payloads get receivers that do nothing, so the client accepts these
    // channels while ignoring their contents.
    ClientConfigurationNetworking.registerGlobalReceiver(
      CyclePayloads.Capability.TYPE, (payload, context) -> {});
    ClientConfigurationNetworking.registerGlobalReceiver(
      CyclePayloads.FoundingCapability.TYPE, (payload, context) -> {});
    ClientConfigurationNetworking.registerGlobalReceiver(
      CyclePayloads.PairFoundingCapability.TYPE, (payload, context) -> {});
    ClientPlayNetworking.registerGlobalReceiver(CyclePayloads.Snapshot.TYPE,
      (payload, context) -> context.client().execute(() -> {
        view = new Gson().fromJson(payload.json(), CycleView.class);
        var screenNow = context.client().gui.screen();

        if (screenNow instanceof CycleFactionScreen screen) {
          screen.accept();
        }

        if (context.client().gui.screen()
            instanceof ProgressionScreen progression) {
          progression.refreshIdentity();
        }
      }));
    ClientPlayConnectionEvents.DISCONNECT
      .register((listener, client) -> view = null);
    ClientConfigurationConnectionEvents.INIT
      .register((listener, client) -> view = null);
  }

  public static void open(Screen parent, String tab) {
    Minecraft.getInstance().gui.setScreen(new CycleFactionScreen(parent, tab));
    refresh();
    ProgressionClient.action("refresh");
  }

  public static void refresh() {
    // Sends revision 0 before any snapshot exists, otherwise the revision of the last one
    // received.
    send("refresh", "", "", view == null ? 0 : view.revision(), 0);
  }

  public static void send(String action, String subject, String value,
      int revision, int progressRevision) {
    // When the server cannot receive Action payloads the request is dropped without notice.
    if (ClientPlayNetworking.canSend(CyclePayloads.Action.TYPE)) {
      ClientPlayNetworking.send(new CyclePayloads.Action(
        action, subject, value, revision, progressRevision));
    }
  }
}
