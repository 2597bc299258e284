/*
 * Sets up the client side of every crew boat variant: a renderer per entity type, tooltip lines on
 * the matching item, and a hint when the player boards. Each renderer builds a tiled hull from the
 * variant's column and row counts and, unless the variant is a raft, an extra water-mask model
 * submitted after the hull. The static mounted field carries the boat ridden on the previous tick
 * into the next tick's check, so the hint appears on boarding rather than on every tick.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.ixrerix.sanctuary.boats.CrewBoat;
import fr.ixrerix.sanctuary.boats.CrewBoats;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.object.boat.BoatModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.AbstractBoatRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

public final class CrewBoatClient {
  /**
   * Crew boat the local player was riding at the end of the previous client tick, or null when not
   * riding one.
   */
  private static CrewBoat mounted;

  private CrewBoatClient() {}

  public static void register() {
    for (var v : CrewBoats.variants()) {
      // Each factory captures its own variant, so every entity type gets its own hull size, wood
      // texture and shadow.
      EntityRendererRegistry.register(v.type(), c -> new TiledRenderer(c, v));
    }
    ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> {
      for (var v : CrewBoats.variants()) {
        if (stack.is(v.item())) {
          lines.add(Component.translatable("sanctuary.boat.seats", v.seats()));
          lines.add(Component.translatable("sanctuary.boat.engines"));
          lines.add(Component.translatable("sanctuary.boat.controls"));
          // Only the first variant whose item matches adds lines, so the tooltip never repeats.
          break;
        }
      }
    });
    ClientTickEvents.END_CLIENT_TICK.register(m -> {
      // Null when there is no player or when the vehicle is not a crew boat.
      var b = m.player != null
        && m.player.getVehicle() instanceof CrewBoat boat ? boat : null;

      // Show the controls once when the player boards a crew boat
      if (b != mounted && b != null) {
        // Also fires when moving straight from one crew boat to another, since only the identity
        // of the boat is compared.
        m.gui.hud.setOverlayMessage(Component.translatable("sanctuary.boat.controls"), false);
      }

      // Updated after the check so the next tick compares against this tick's boat.
      mounted = b;
    });
  }

  private static final class TiledRenderer extends AbstractBoatRenderer {
    private final EntityModel<BoatRenderState> model;
    private final Model.Simple water;

    TiledRenderer(EntityRendererProvider.Context context, CrewBoats.Variant v) {
      // The texture comes from the wood name in the default namespace, e.g. wood "oak" gives
      // textures/entity/boat/oak.png.
      super(context, Identifier.withDefaultNamespace(
        "textures/entity/boat/" + v.wood() + ".png"));
      model = new BoatModel(TiledBoatModel.hull(
        v.columns(), v.rows(), v.raft()).bakeRoot());
      // Rafts get no mask, and the null is what submitTypeAdditions tests to skip it.
      water = v.raft() ? null : new Model.Simple(
        TiledBoatModel.waterMask(v.columns(), v.rows()).bakeRoot(),
        t -> RenderTypes.waterMask());
      // Shadow follows the longer side, e.g. 3 columns by 2 rows gives 0.8 * 3 = 2.4.
      shadowRadius = 0.8F * Math.max(v.columns(), v.rows());
    }

    @Override
    protected EntityModel<BoatRenderState> model() {
      return model;
    }

    @Override
    protected void submitTypeAdditions(BoatRenderState state, PoseStack pose,
        SubmitNodeCollector out, int light) {
      // The mask is skipped for rafts and while the boat's render state reports it under water.
      if (water != null && !state.isUnderWater) {
        out.submitModel(water, Unit.INSTANCE, pose, texture,
          light, OverlayTexture.NO_OVERLAY, state.outlineColor);
      }
    }
  }
}
