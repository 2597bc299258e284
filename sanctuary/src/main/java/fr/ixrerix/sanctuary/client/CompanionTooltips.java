/*
 * Inserts companion details into spawn egg tooltips through Fabric's item tooltip event. The egg's
 * entity type id selects a companion type. A bundled familiar profile for the egg, when there is
 * one, supplies the technique lines. Otherwise translated passive and active lines keyed by the
 * type id are used. Rarity comes from the profile or the client config and is raised by the
 * stack's experience charge, and that rarity also picks the text color. The built lines are
 * collected separately and inserted as one block right after the item name.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.companion.CompanionType;
import fr.ixrerix.sanctuary.cosmetics.CarryGlide;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.FamiliarMotion;
import fr.ixrerix.sanctuary.cosmetics.FamiliarMountTraits;
import fr.ixrerix.sanctuary.cosmetics.FamiliarSize;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarCatalog;
import fr.ixrerix.sanctuary.familiar.FamiliarIdentity;
import fr.ixrerix.sanctuary.familiar.FamiliarLevels;
import fr.ixrerix.sanctuary.familiar.FamiliarPersonality;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

/** Adds companion details to spawn egg tooltips, wrapping long trait descriptions. */
public final class CompanionTooltips {
    private CompanionTooltips() {
    }

    /**
     * Yields null for any item that is not a spawn egg, and otherwise whatever CompanionType.find
     * returns for the egg's entity id; the tooltip handler stops on null.
     */
    public static CompanionType type(ItemStack stack) {
        return stack.getItem() instanceof SpawnEggItem
                ? CompanionType.find(BuiltInRegistries.ENTITY_TYPE.getKey(SpawnEggItem.getType(stack)).toString())
                : null;
    }

    public static CompanionType.Rarity rarity(ItemStack stack) {
        CompanionType type = type(stack);
        var profile = FamiliarCatalog.bundled().forEgg(stack);
        // The profile's rarity string wins over the configured one; the enum name is taken so both
        // sources reach FamiliarLevels.rarity as a string.
        String base = profile == null ? CompanionClient.config.entry(type).rarity().name() : profile.rarity();
        // Combines the base rarity with the stack's stored experience, so an egg can show a higher
        // tier than its base.
        return FamiliarLevels.rarity(base, FamiliarClient.charge(stack));
    }

    public static ChatFormatting color(ItemStack stack) {
        return color(rarity(stack));
    }

    /**
     * Unlike the stack overload, this uses only the configured rarity, with no profile or
     * experience adjustment.
     */
    public static ChatFormatting color(CompanionType type) {
        return color(CompanionClient.config.entry(type).rarity());
    }

    private static ChatFormatting color(CompanionType.Rarity rarity) {
        // The switch expression has no default, so adding a Rarity constant fails to compile until
        // it gets a color here.
        return switch (rarity) {
            case COMMON -> ChatFormatting.WHITE;
            case UNCOMMON -> ChatFormatting.YELLOW;
            case RARE -> ChatFormatting.GREEN;
            case EXTRAORDINARY -> ChatFormatting.BLUE;
            case LEGENDARY -> ChatFormatting.LIGHT_PURPLE;
        };
    }

    public static void register() {
        ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> {
            CompanionType type = type(stack);
            // Non-companion items, and clients where progression is not active, keep the vanilla
            // tooltip untouched.
            if (type == null || !ProgressionClient.active()) {
                return;
            }
            // Full descriptions and the cooldown line are shown only to studied players or
            // operators; others see names only.
            boolean details = CompanionClient.studied || ProgressionClient.operator;
            List<Component> extra = new ArrayList<>();
            extra.add(rarity(stack).label().copy().withStyle(color(stack)));
            if (FamiliarEntity.burnsInDaylight(stack)) {
                extra.add(Component.translatable("sanctuary.familiar.sunlight.hint").withStyle(ChatFormatting.GOLD));
            }
            long xp = FamiliarClient.charge(stack);
            if (xp > 0) {
                extra.add(FamiliarBattle.label("xp.tooltip", FamiliarLevels.level(xp), xp).copy()
                        .withStyle(ChatFormatting.GREEN));
            }
            if (FamiliarSize.value(stack) > 0) {
                extra.add(CompanionClient.label("tooltip_size",
                                CompanionClient.label("size." + FamiliarSize.category(stack))).copy()
                        .withStyle(ChatFormatting.GRAY));
            }
            // A colossal egg gets the mount hint and any other sized egg the carry hint;
            // carrySpeed is shown as a rounded percentage, so 0.75 becomes 75.
            if (FamiliarSize.value(stack) > 0) {
                extra.add(Component.translatable(FamiliarSize.colossal(stack)
                                        ? "sanctuary.familiar.mount.hint" : "sanctuary.familiar.carry.hint",
                                Math.round(FamiliarSize.carrySpeed(stack) * 100.0))
                        .withStyle(ChatFormatting.GRAY));
            }
            if (CarryGlide.lifts(stack)) {
                // Passes the jump binding's display name, so the hint shows the player's current
                // key.
                extra.add(Component.translatable("sanctuary.familiar.dragon.lift",
                                Minecraft.getInstance().options.keyJump.getTranslatedKeyMessage())
                        .withStyle(ChatFormatting.GRAY));
            }
            if (FamiliarMountTraits.preservesBreath(stack) && FamiliarSize.colossal(stack)) {
                extra.add(Component.translatable("sanctuary.familiar.nautilus.mount.hint")
                        .withStyle(ChatFormatting.AQUA));
            }
            if (FamiliarMountTraits.walksOnLava(stack) && FamiliarSize.colossal(stack)) {
                extra.add(Component.translatable("sanctuary.familiar.strider.mount.hint")
                        .withStyle(ChatFormatting.GOLD));
            }

            var profile = FamiliarCatalog.bundled().forEgg(stack);
            if (profile != null) {
                // A client-held profile with the same id replaces the bundled one, so its
                // initiative, signature and cooldown are what get shown.
                if (FamiliarClient.profile != null && FamiliarClient.profile.id().equals(profile.id())) {
                    profile = FamiliarClient.profile;
                }
                var initiative = profile.initiative();
                var individual = FamiliarIdentity.get(stack);
                // An egg with an identity gets a personality derived from it and the profile id,
                // and that personality's initiative replaces the profile's default.
                if (individual != null) {
                    var personality = FamiliarPersonality.of(
                            individual, profile.id());
                    initiative = personality.initiative(profile, false);
                    extra.add(FamiliarBattle.label("personality", personality.label()).copy()
                            .withStyle(ChatFormatting.GRAY));
                }
                if (FamiliarMotion.climbs(stack) && FamiliarSize.colossal(stack)) {
                    extra.add(Component.translatable("sanctuary.familiar.climb.hint")
                            .withStyle(ChatFormatting.GRAY));
                }
                // Initiative comes first, then the signature; each is wrapped separately.
                for (var technique : List.of(initiative, profile.signature())) {
                    MutableComponent text = FamiliarClient.name(technique).copy();
                    if (details) {
                        text.append(" — ").append(FamiliarClient.help(technique));
                    }
                    addWrapped(extra, text);
                }
                if (details) {
                    // The signature cooldown is divided by 20, the game's ticks per second, before
                    // display.
                    extra.add(CompanionClient.label("cooldown_detail", profile.signature().cooldown() / 20).copy()
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
                // Math.min(1, size) inserts after the first line, the item name, or at index 0 on
                // an empty list; the return keeps the fallback lines below from being added too.
                lines.addAll(Math.min(1, lines.size()), extra);
                return;
            }

            String[] labels = {"passive", "active"};
            for (String key : labels) {
                // For example, with key "passive", details selects the ".passive" description key,
                // and otherwise the ".passive_name" key holding just the name.
                MutableComponent description = Component.translatable(
                        "sanctuary.companion." + type.id() + "." + key + (details ? "" : "_name"));
                Component line = CompanionClient.label("tooltip_" + key, description);
                if (details) {
                    addWrapped(extra, line);
                } else {
                    extra.add(line.copy().withStyle(ChatFormatting.GRAY));
                }
            }
            if (details) {
                extra.add(CompanionClient.label("cooldown_detail", CompanionClient.config.entry(type)
                        .cooldownSeconds()).copy().withStyle(ChatFormatting.DARK_GRAY));
            }
            lines.addAll(Math.min(1, lines.size()), extra);
        });
    }

    private static void addWrapped(List<Component> lines, Component text) {
        Minecraft m = Minecraft.getInstance();
        // Off the client thread the font and window are not touched, and the text is added
        // unwrapped.
        if (!m.isSameThread()) {
            lines.add(text.copy().withStyle(ChatFormatting.GRAY));
            return;
        }
        // The width is the scaled GUI width minus 32, kept within 100 to 280: a 480-wide GUI gives
        // 280, a 200-wide one gives 168.
        int width = Math.max(100, Math.min(280, m.getWindow().getGuiScaledWidth() - 32));
        for (FormattedText part : m.font.getSplitter().splitLines(text, width, Style.EMPTY)) {
            // Each part is rebuilt from its plain string, so any styling in the source text is
            // dropped and every line is gray.
            lines.add(Component.literal(part.getString()).withStyle(ChatFormatting.GRAY));
        }
    }
}
