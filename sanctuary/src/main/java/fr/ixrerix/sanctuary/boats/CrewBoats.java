/*
 * At startup, registers one entity type and one boat item for each wood and hull shape: 11 woods
 * times 8 shapes gives 88 variants. Each is keyed by a path such as oak_boat_2x3 or
 * bamboo_raft_3x1 and stored in insertion order for lookup and for the creative tab. Each variant
 * also records its wood's vanilla boat item, and startup throws if that item is not a BoatItem.
 * Two event hooks complete the setup: each loaded happy ghast gets a transient speed modifier, and
 * a main-hand use on a boat while carrying an animal tries to seat that animal in the boat.
 */
package fr.ixrerix.sanctuary.boats;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

/**
 * Registers a crew boat for every wood and shape, boosts happy ghasts, and lets players put carried
 * animals aboard boats.
 */
public final class CrewBoats {
    /**
     * original is the vanilla boat item of the same wood; item is the registered crew boat item.
     */
    public record Variant(
            String wood,
            int columns,
            int rows,
            EntityType<CrewBoat> type,
            Item item,
            Item original) {
        public int tiles() {
            return columns * rows;
        }

        public int seats() {
            return 2 * tiles();
        }

        public boolean raft() {
            return wood.equals("bamboo");
        }
    }

    public static final List<String> WOODS = List.of(
            "oak",
            "spruce",
            "birch",
            "jungle",
            "acacia",
            "dark_oak",
            "mangrove",
            "cherry",
            "pale_oak",
            "poplar",
            "bamboo");

    /**
     * Insertion order follows WOODS then SHAPES, which fixes the creative tab order.
     */
    private static final Map<String, Variant> VARIANTS = new LinkedHashMap<>();
    private static final Identifier GHAST_SPEED = SanctuaryMod.id("happy_ghast_speed");

    private CrewBoats() {}

    /** Hull size in tiles. */
    public record Shape(int columns, int rows) {}

    /** Squares first, then each non-square shape in both orientations. */
    public static final List<Shape> SHAPES = List.of(
            new Shape(2, 2),
            new Shape(3, 3),
            new Shape(3, 1),
            new Shape(1, 3),
            new Shape(2, 3),
            new Shape(3, 2),
            new Shape(1, 2),
            new Shape(2, 1));

    public static String path(String wood, int side) {
        // Example: path("oak", 2) gives oak_boat_2x2.
        return path(wood, side, side);
    }

    public static String path(String wood, int columns, int rows) {
        return wood + (wood.equals("bamboo") ? "_raft_" : "_boat_") + columns + "x" + rows;
    }

    public static Collection<Variant> variants() {
        // A read-only view over the live map rather than a snapshot.
        return Collections.unmodifiableCollection(VARIANTS.values());
    }

    public static Variant variant(String wood, int side) {
        return variant(wood, side, side);
    }

    public static Variant variant(String wood, int columns, int rows) {
        // Returns null for a shape missing from SHAPES, such as 4x4.
        return VARIANTS.get(path(wood, columns, rows));
    }

    public static void register() {
        for (String wood : WOODS) {
            for (Shape shape : SHAPES) {
                int columns = shape.columns();
                int rows = shape.rows();
                String path = path(wood, columns, rows);
                Identifier id = SanctuaryMod.id(path);
                // Looks up the vanilla item such as minecraft:cherry_boat; a wood whose item is
                // not a BoatItem stops startup.
                Item original = BuiltInRegistries.ITEM.getValue(
                        Identifier.withDefaultNamespace(wood + (wood.equals("bamboo") ? "_raft" : "_boat")));
                if (!(original instanceof BoatItem)) {
                    throw new IllegalStateException("Missing native boat: " + wood);
                }
                // The drop supplier looks up VARIANTS lazily because the item is registered after
                // the type. The entity is 1.375 wide per tile on its longest side, so a 3x1 hull
                // is 4.125 wide, and an update interval of 1 sends its state every tick.
                EntityType<CrewBoat> type = Registry.register(
                        BuiltInRegistries.ENTITY_TYPE,
                        id,
                        EntityType.Builder.<CrewBoat>of(
                                        (t, level) -> new CrewBoat(t, level, wood, columns, rows, () -> VARIANTS.get(path).item()),
                                        MobCategory.MISC)
                                .sized(1.375F * Math.max(columns, rows), 0.5625F)
                                .eyeHeight(0.5625F)
                                .noLootTable()
                                .clientTrackingRange(10)
                                .updateInterval(1)
                                .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
                // The item places this variant's entity type and stacks to one.
                BoatItem item = Registry.register(
                        BuiltInRegistries.ITEM,
                        id,
                        new BoatItem(
                                type,
                                new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
                VARIANTS.put(path, new Variant(wood, columns, rows, type, item, original));
            }
        }

        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(out ->
                variants().forEach(v -> out.accept(v.item())));

        // The speed boost is a transient modifier, so it is applied again whenever a happy ghast loads.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof HappyGhast ghast) boostGhast(ghast);
        });
        UseEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            // Off-hand use, spectators, sneaking players and non-boat targets pass, so the normal
            // interaction goes ahead.
            if (hand != InteractionHand.MAIN_HAND
                    || player.isSpectator()
                    || player.isShiftKeyDown()
                    || !(target instanceof AbstractBoat boat)) {
                return InteractionResult.PASS;
            }
            // Only the first carried animal that is not a familiar is handled.
            for (Entity animal : player.getPassengers()) {
                if (CarryService.carried(animal)
                        && CarryService.animal(animal)
                        && !(animal instanceof FamiliarEntity)) {
                    // Boarding happens on the server; the client still returns SUCCESS, so both
                    // sides consume the click.
                    if (!level.isClientSide()) {
                        // Short-circuit order means startRiding is tried only after the range,
                        // line-of-sight and width checks pass.
                        boolean boarded = player.isWithinEntityInteractionRange(boat, 0.0)
                                && player.hasLineOfSight(boat)
                                && boat.hasEnoughSpaceFor(animal)
                                && animal.startRiding(boat);
                        player.sendOverlayMessage(Component.translatable(
                                boarded ? "sanctuary.boat.boarded" : "sanctuary.boat.boarding_failed",
                                animal.getName()));
                    }
                    // Success is returned even when boarding fails, so the player does not board
                    // the boat instead.
                    return InteractionResult.SUCCESS;
                }
            }
            return InteractionResult.PASS;
        });
    }

    public static boolean boosted(HappyGhast ghast) {
        AttributeInstance speed = ghast.getAttribute(Attributes.FLYING_SPEED);
        // Only flying speed is checked, though boostGhast also changes movement speed.
        return speed != null && speed.getModifier(GHAST_SPEED) != null;
    }

    public static void boostGhast(HappyGhast ghast) {
        for (Holder<Attribute> attribute : List.of(
                Attributes.FLYING_SPEED, Attributes.MOVEMENT_SPEED)) {
            AttributeInstance value = ghast.getAttribute(attribute);
            // Skipping when the modifier is already present lets repeated loads add it once. An
            // ADD_MULTIPLIED_TOTAL amount of 1 doubles the final value.
            if (value != null && value.getModifier(GHAST_SPEED) == null) {
                value.addTransientModifier(new AttributeModifier(
                        GHAST_SPEED, 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }
}
