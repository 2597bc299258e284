/*
 * Adds client-side food HUD details driven by FoodSync.State payloads. The receiver stores the
 * latest state, and when the payload concerns the local player it copies the saturation into that
 * player's food data. Disconnect and configuration init clear the state. Drawing follows a fixed
 * order: begin resets the icon count, position records where each food icon was drawn, and
 * exhaustionUnderlay and render then paint over those recorded positions. current exposes the
 * state only for the local player and only while ProgressionClient reports active.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.food.FoodPreview;
import fr.ixrerix.sanctuary.food.FoodSync;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

public final class FoodDetailsClient {
    private static final Identifier OVERLAY = SanctuaryMod.id("textures/gui/food_details.png");
    /**
     * Loaded lazily on first use and shared with the options screen, which edits this same
     * instance.
     */
    private static FoodDetailsOptions options;
    private static FoodSync.State state;
    /**
     * Room for ten food icons. Calls to position beyond that are ignored.
     */
    private static final int[] X = new int[10], Y = new int[10];
    private static int icons;

    public static FoodDetailsOptions options() {
        if (options == null) options = FoodDetailsOptions.load();
        return options;
    }

    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.food_details." + key, args);
    }

    public static void register() {
        options();
        ClientPlayNetworking.registerGlobalReceiver(FoodSync.State.TYPE, (payload, ctx) -> ctx.client().execute(() -> {
            state = payload;
            // State for another entity is still stored, but current() filters it out.
            if (ctx.player().getId() == payload.entity()) ctx.player().getFoodData().setSaturation(payload.saturation());
        }));
        // Cleared so that a later connection never draws a previous session's values.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> state = null);
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> state = null);
        ClientTooltipComponentCallback.EVENT.register(data -> data instanceof FoodDetailsTooltip.Data food ? new FoodDetailsTooltip(food) : null);
    }

    public static FoodSync.State current() {
        var player = Minecraft.getInstance().player;
        // Returns null if there is no player, no state, the state belongs to another entity, or
        // progression is inactive.
        return player == null || state == null || state.entity() != player.getId() || !ProgressionClient.active() ? null : state;
    }

    public static void begin() {
        icons = 0;
    }

    public static void position(int x, int y) {
        if (icons < X.length) {
            X[icons] = x;
            Y[icons++] = y;
        }
    }

    public static void exhaustionUnderlay(GuiGraphicsExtractor graphics, int x, int y) {
        var value = current();
        if (value == null || !options().exhaustion) return;
        // The bar spans the hunger row: capacity 20 gives 10 icons and 9 × 8 + 9 = 81 px.
        // Exhaustion scales over 0..4, so exhaustion 2 gives round(40.5) = 41 px.
        var full = value.capacity() / 2;
        var maxWidth = (full - 1) * 8 + 9;
        var width = Math.round(maxWidth * Math.clamp(value.exhaustion() / 4f, 0f, 1f));
        // Takes the part of the bar that falls inside the current icon cell, measured past icons ×
        // 8. With 5 icons and a width of 41, that is 1 px. The cap is 9 for the first cell and 8
        // after it.
        var overlap = Math.clamp(width - icons * 8, 0, icons == 0 ? 9 : 8);
        // Copies the rightmost overlap pixels of the 81 px strip at row 18 of the overlay, aligned
        // to the right edge of the 9 px cell.
        if (overlap > 0) graphics.blit(RenderPipelines.GUI_TEXTURED, OVERLAY, x + 9 - overlap, y, 81 - overlap, 18, overlap, 9, 256, 256, 0x887FFFFF);
    }

    public static int renderedIcons() {
        return icons;
    }

    public static void render(GuiGraphicsExtractor graphics) {
        var value = current();
        if (value == null) return;
        var client = Minecraft.getInstance();
        var player = client.player;
        // Draws no more icons than were recorded, and no more than the capacity allows at two
        // points per icon.
        var count = Math.min(icons, value.capacity() / 2);
        // Alpha oscillates between 0.35 and 0.7 with the HUD tick count.
        var pulse = 0.35f + 0.35f * (float) ((Math.sin(client.gui.hud.getGuiTicks() * 0.15) + 1) / 2);
        var held = player.getMainHandItem();
        // The main hand is preferred. The offhand is used only if the main-hand item is not
        // edible.
        if (!edible(held)) held = player.getOffhandItem();
        var food = edible(held) ? held.get(DataComponents.FOOD) : null;
        // The preview needs the option enabled and known food, and either room in the food bar or
        // food that can always be eaten.
        var show = options().preview && food != null && FoodKnowledgeClient.knows(held) && (value.food() < value.capacity() || food.canAlwaysEat());
        FoodPreview preview = show ? value.preview(held) : null;
        for (var i = 0; i < count; i++) {
            // Icon i holds points 2i+1 and 2i+2. With food 5 and a preview of 9, icons 2 and 3
            // draw full and icon 4 draws half, because 9 is not below 9.
            if (show && preview.food() > value.food() && i * 2 + 2 > value.food() && i * 2 < preview.food()) {
                var type = i * 2 + 1 < preview.food() ? "full" : "half";
                var suffix = player.hasEffect(MobEffects.HUNGER) ? "_hunger" : "";
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/food_" + type + suffix), X[i], Y[i], 9, 9, (int) (pulse * 255) << 24 | 0xFFFFFF);
            }
            if (options().saturation) {
                // The preview outline is drawn first at the pulsing alpha, and the current outline
                // on top at full alpha.
                if (show && preview.saturation() > value.saturation()) outline(graphics, i, preview.saturation(), pulse);
                outline(graphics, i, value.saturation(), 1f);
            }
        }
    }

    private static boolean edible(ItemStack stack) {
        // An item counts as edible only if it carries both the food and consumable components.
        return stack.has(DataComponents.FOOD) && stack.has(DataComponents.CONSUMABLE);
    }

    private static void outline(GuiGraphicsExtractor graphics, int i, float saturation, float alpha) {
        // Level is the icon's share of saturation, and it picks a quarter sprite. For example,
        // saturation 5 at i = 2 gives 0.5, which selects u = 9.
        var level = saturation / 2f - i;
        if (level <= 0) return;
        var u = level >= 1 ? 27 : level > 0.5f ? 18 : level > 0.25f ? 9 : 0;
        graphics.blit(RenderPipelines.GUI_TEXTURED, OVERLAY, X[i], Y[i], u, 0, 9, 9, 256, 256, (int) (alpha * 255) << 24 | 0xFFFFFF);
    }
}
