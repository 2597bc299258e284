/*
 * Checks the weather client's environment layers and the floating-world dimension rule. Layers
 * stands in for the game's attribute-system builder: WeatherClient.layers registers time-based
 * modifiers into it, and read applies one to a base value, so the test sees what the game would
 * draw. A fog payload starts an easing that moves only on client ticks, and leaving the world
 * resets it.
 */
package fr.ixrerix.sanctuary.client;

import static fr.ixrerix.sanctuary.client.ClientFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.weather.DailyWeather;
import fr.ixrerix.sanctuary.weather.WeatherPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sky and world effects: the weather's gray sky and fog, eased in tick by tick, and the floating-world sky rule. */
class SkyEffectsTest {
    /** Keeps the layers the mod adds, so a test can read an attribute through them. */
    static final class Layers extends EnvironmentAttributeSystem.Builder {
        final Map<EnvironmentAttribute<?>, TimeBasedModifier<?>> added = new HashMap<>();
        @Override public <T> EnvironmentAttributeSystem.Builder addTimeBasedLayer(EnvironmentAttribute<T> attribute, TimeBasedModifier<T> modifier) {
            // One modifier is kept per attribute; a second layer for the same attribute replaces
            // the first.
            added.put(attribute, modifier);
            return this;
        }
        /**
         * read fails if no layer was added for the attribute; every modifier gets the same fixed
         * time argument of 6000.
         */
        @SuppressWarnings("unchecked")
        <T> T read(EnvironmentAttribute<T> attribute, T value) { return ((TimeBasedModifier<T>) added.get(attribute)).apply(value, 6000); }
    }

    @BeforeAll
    static void startClient() { start(); }

    @AfterEach
    void disconnect() { leave(); }

    @Test
    void fogEasesInOverTwoHundredTicksAndCapsTheFogDistances() {
        join(ProgressRecord.INITIAL);
        Layers layers = new Layers();
        WeatherClient.layers(layers, MC.level);
        receive(WeatherPayload.TYPE, new WeatherPayload(true, DailyWeather.Kind.FOG));
        // The payload alone changes nothing, because the blend starts at zero and advances only on
        // ticks.
        assertEquals(200F, layers.read(EnvironmentAttributes.FOG_END_DISTANCE, 200F), "nothing before the first tick");
        for (int i = 0; i < 100; i++) tick();
        // The cap widens as the blend shrinks: 100 of 200 ticks gives 0.5, and min(200, 160) =
        // 160.
        assertEquals(160F, layers.read(EnvironmentAttributes.FOG_END_DISTANCE, 200F), 0.01F, "half way: 80 / 0.5");
        for (int i = 0; i < 150; i++) tick();
        // After 250 ticks the blend has passed 200 and stays full, so the end distance is capped
        // at 80 and the start at 8.
        assertEquals(80F, layers.read(EnvironmentAttributes.FOG_END_DISTANCE, 200F), 1e-4F);
        assertEquals(8F, layers.read(EnvironmentAttributes.FOG_START_DISTANCE, 20F), 1e-4F);
        Vector3fc sky = layers.read(EnvironmentAttributes.SKY_COLOR, new Vector3f(0, 0, 1));
        // From the blue input (0, 0, 1), gray is 0.0722 * 0.8 ≈ 0.0578; each channel keeps 0.35 of
        // itself plus 0.65 of gray, so x ≈ 0.0375 and z ≈ 0.3875.
        float gray = 0.0722F * 0.8F;
        assertEquals(0.65F * gray, sky.x(), 1e-4F, "fog grays the sky by 0.65");
        assertEquals(0.35F + 0.65F * gray, sky.z(), 1e-4F);
        leave();
        assertEquals(200F, layers.read(EnvironmentAttributes.FOG_END_DISTANCE, 200F), "disconnect clears the weather");

        // The holders carry null values, so isFloatingType must decide from the registry key
        // alone.
        Holder<DimensionType> floating = new Holder.Reference<>(ResourceKey.create(Registries.DIMENSION_TYPE, SanctuaryMod.id("sanctuary_640")), null);
        Holder<DimensionType> overworld = new Holder.Reference<>(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace("overworld")), null);
        assertTrue(SanctuarySky.isFloatingType(floating));
        assertFalse(SanctuarySky.isFloatingType(overworld));
    }
}
