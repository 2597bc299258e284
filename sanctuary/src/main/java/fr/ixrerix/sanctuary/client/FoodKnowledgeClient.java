/*
 * Keeps the client's copy of which foods the player knows, taken from server Snapshot packets, and
 * uses it to gate food tooltips and to build the food-knowledge entry in the aptitude panel. The
 * static fields are written on the client thread by the snapshot handler and reset on disconnect
 * and at the start of configuration. ready() only trusts the data when it is active, valid and
 * parsed, the local player's id matches the snapshot's entity, and progression is active.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.food.FoodKnowledge;
import fr.ixrerix.sanctuary.food.FoodKnowledgeService;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class FoodKnowledgeClient {
    private static FoodKnowledge knowledge;
    private static boolean active;
    private static boolean invalid;
    /**
     * Entity id the snapshot was sent for; ready() rejects the data when it differs from the local
     * player's id.
     */
    private static int entity;

    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.food_knowledge." + key, args);
    }

    private static void clear() {
        knowledge = null;
        active = false;
        invalid = false;
    }

    public static boolean ready() {
        var p = Minecraft.getInstance().player;
        // The local player is non-null whenever this returns true, which aptitude relies on when
        // it reads the experience level.
        return active && !invalid && knowledge != null && p != null
                && p.getId() == entity && ProgressionClient.active();
    }

    public static boolean knows(final ItemStack stack) {
        // Short-circuits on ready(), so knowledge is non-null when it is dereferenced.
        return ready() && knowledge.knows(FoodKnowledgeService.id(stack));
    }

    public static void register() {
        // The capability packet is received during configuration and its contents are ignored.
        ClientConfigurationNetworking.registerGlobalReceiver(FoodKnowledgeService.Capability.TYPE, (packet, context) -> {});
        // The packet is handled on the client thread via execute, so the static fields are only
        // written there.
        ClientPlayNetworking.registerGlobalReceiver(FoodKnowledgeService.Snapshot.TYPE, (packet, context) -> context.client().execute(() -> {
            active = packet.active();
            invalid = packet.invalid();
            entity = packet.entity();
            try {
                // A packet already flagged invalid skips parsing, and a parse failure also drops
                // the knowledge and sets invalid. The tooltip and button then show the "invalid"
                // label.
                knowledge = invalid ? null : FoodKnowledge.parse(packet.knowledge());
            } catch (RuntimeException bad) {
                knowledge = null;
                invalid = true;
            }
            Screen current = context.client().gui.screen();
            // An open ProgressionScreen is handed an empty string through accept after every
            // snapshot.
            if (current instanceof ProgressionScreen screen) screen.accept("");
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> clear());
        ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> {
            if (ProgressionClient.active()
                    && FoodDetailsClient.options().tooltips
                    && stack.has(DataComponents.FOOD)
                    && !knows(stack)) {
                // Food items the player does not know get a gray line instead of
                // FoodDetailsTooltip's icon rows.
                lines.add(label(invalid ? "invalid" : "unknown")
                        .copy().withStyle(ChatFormatting.GRAY));
            }
        });
    }

    public static void aptitude(final LinearLayout contents, final int width, final Font font) {
        var group = contents.addChild(LinearLayout.vertical().spacing(4));
        AptitudeHeading.add(group, width, font, "hungerknown", label("title"));
        group.addChild(new MultiLineTextWidget(label("description"), font).setMaxWidth(width));
        boolean learned = ready() && knowledge.studied();
        var button = group.addChild(Button.builder(
                label(invalid ? "invalid" : learned ? "learned" : "buy", 4),
                b -> {
                    // Sends the purchase only when the server accepts the Buy packet type.
                    if (ClientPlayNetworking.canSend(FoodKnowledgeService.Buy.TYPE)) {
                        ClientPlayNetworking.send(new FoodKnowledgeService.Buy());
                    }
                }
        ).width(width).build());
        // Enabled only with trusted data, knowledge not yet studied, and at least 4 experience
        // levels. Because ready() checks first, the player is non-null when its level is read.
        button.active = ready() && !learned
                && Minecraft.getInstance().player.experienceLevel >= 4;
    }
}
