/*
 * Runs the building gesture from the client tick: each tick it derives a plan and preview
 * positions from the crosshair and selected rank, and passes them to MiningPreviewRenderer.
 * Pressing use with the modifier held starts a gesture that freezes the plan and sends a down
 * BuildingPayload, resent every fifth tick. Releasing, changing the held item or hotbar slot, or
 * leaving preview mode sends one release. Scrolling moves the rank between 1 and the earned
 * building rank, and state is cleared on disconnect or at a new configuration phase.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.building.BuildSelection;
import fr.ixrerix.sanctuary.building.BuildingLimits;
import fr.ixrerix.sanctuary.building.BuildingPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Client-side building gesture with its placement preview and HUD line. */
public final class BuildingClient {
    private static int selected = 1;
    private static int earnedBefore;
    /**
     * Gesture ids grow with each new gesture and wrap from Integer.MAX_VALUE back to 1, so they
     * stay positive.
     */
    private static int gesture;
    private static int heartbeat;
    private static int slot;
    private static boolean engaged;
    /**
     * item and slot record what was held when the gesture began.
     */
    private static Item item;
    private static BuildSelection.Plan active;
    private static List<BlockPos> preview = List.of();

    private BuildingClient() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(BuildingClient::update);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> reset());
        // Outside preview mode nothing is drawn; otherwise it shows the preview count, the rank's
        // diameter and the held stack's count, or the no-target text.
        HudElementRegistry.addLast(SanctuaryMod.id("building_selection"), (graphics, delta) -> {
            Minecraft c = Minecraft.getInstance();
            if (!previewMode(c)) return;
            Component text = preview.isEmpty() ? label("no_target")
                    : label("selection", preview.size(), BuildingLimits.diameter(selected),
                    c.player.getMainHandItem().getCount());
            int x = (graphics.guiWidth() - c.font.width(text)) / 2;
            int y = graphics.guiHeight() / 2 + 17;
            graphics.fill(x - 4, y - 3, x + c.font.width(text) + 4, y + c.font.lineHeight + 3, 0xA0101720);
            graphics.text(c.font, text, x, y, 0xFF89DFC4);
        });
    }

    private static boolean controls(Minecraft c) {
        return MiningClient.modifierDown() && ProgressionClient.active() && ProgressionClient.progress.building() > 0
                && c.player != null && c.player.isAlive() && !c.player.isSpectator()
                && c.level != null && c.gui.screen() == null && c.isWindowActive()
                && ClientPlayNetworking.canSend(BuildingPayload.TYPE);
    }

    public static boolean previewMode(Minecraft c) {
        // Once engaged, preview mode no longer needs a block item in hand.
        return controls(c) && !c.options.keyAttack.isDown()
                && (engaged || c.player.getMainHandItem().getItem() instanceof BlockItem);
    }

    public static boolean interceptsUse() {
        return previewMode(Minecraft.getInstance());
    }

    private static void update(Minecraft c) {
        if (c.player == null || c.level == null) {
            reset();
            return;
        }
        // Raise the selection to a newly earned rank when it sat at the previous one.
        int earned = ProgressionClient.active() ? ProgressionClient.progress.building() : 0;
        // For example, earned rising from 2 to 3 lifts a selection of 2 to 3 but leaves a
        // selection of 1, and the first nonzero earned rank is always taken.
        if (earned > earnedBefore && (earnedBefore == 0 || selected == earnedBefore)) selected = earned;
        earnedBefore = earned;
        selected = BuildingLimits.requested(selected, earned);
        // Letting go of use or the modifier ends engagement and sends a release for any active
        // plan.
        if (!c.options.keyUse.isDown() || !MiningClient.modifierDown()) {
            engaged = false;
            stop();
        }
        if (!previewMode(c)) {
            stop();
            preview = List.of();
            return;
        }
        // Switching item or hotbar slot mid-gesture releases it; engaged stays true with no plan,
        // so nothing more is sent until use is released and pressed again.
        if (active != null && (c.player.getMainHandItem().getItem() != item
                || c.player.getInventory().getSelectedSlot() != slot)) stop();
        BlockHitResult hit = c.hitResult instanceof BlockHitResult h && h.getType() != HitResult.Type.MISS ? h : null;
        // While engaged, the plan frozen at the press is reused instead of one from the current
        // crosshair.
        BuildSelection.Plan plan = engaged ? active : hit == null ? null : BuildSelection.plan(c.player, hit, selected);
        preview = BuildSelection.preview(c.player, plan);
        MiningPreviewRenderer.collect(c, preview, 0xFF75D8B8);
        if (!c.options.keyUse.isDown()) return;

        if (!engaged) {
            engaged = true;
            active = plan;
            // A press with no plan or an empty preview still counts as engaged, so holding use
            // over nothing does not start a gesture when the crosshair later finds a target.
            if (active == null || preview.isEmpty()) {
                active = null;
                return;
            }
            item = c.player.getMainHandItem().getItem();
            slot = c.player.getInventory().getSelectedSlot();
            gesture = gesture == Integer.MAX_VALUE ? 1 : gesture + 1;
            heartbeat = 0;
            send(true);
        } else if (active != null && ++heartbeat >= 5) {
            heartbeat = 0;
            send(true);
        }
    }

    /** Adjusts the selected rank with the mouse wheel; returns whether the scroll was consumed. */
    public static boolean scroll(double amount) {
        Minecraft c = Minecraft.getInstance();
        if (!previewMode(c) || amount == 0) return false;
        // Scrolling during a gesture is consumed without changing the rank.
        if (engaged) return true;
        int next = Math.clamp(selected + (amount > 0 ? 1 : -1), 1, ProgressionClient.progress.building());
        if (next != selected) {
            stop();
            selected = next;
        }
        c.player.sendOverlayMessage(label("size", selected, BuildingLimits.diameter(selected)));
        return true;
    }

    private static void send(boolean down) {
        if (active == null || !ClientPlayNetworking.canSend(BuildingPayload.TYPE)) return;
        ClientPlayNetworking.send(new BuildingPayload(gesture, down, active.hit().getBlockPos(), selected));
    }

    /**
     * Sends the release only when a plan was active; engaged and the rank are left as they are.
     */
    private static void stop() {
        if (active != null) send(false);
        active = null;
        item = null;
        heartbeat = 0;
    }

    /**
     * Unlike stop, sends nothing and also returns the rank to 1; gesture ids keep counting.
     */
    private static void reset() {
        active = null;
        item = null;
        engaged = false;
        preview = List.of();
        selected = 1;
        earnedBefore = 0;
        heartbeat = 0;
    }

    public static Component label(String name, Object... args) {
        return Component.translatable("sanctuary.building." + name, args);
    }

    public static Component controlsLabel() {
        return label("controls", MiningClient.modifierLabel(), MiningClient.modifierLabel());
    }

    public static int previewSize() {
        return preview.size();
    }

    public static int selectedRank() {
        return selected;
    }
}
