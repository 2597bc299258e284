/*
 * Builds the shader settings page that sits under the game's options screens. Each row takes its
 * starting value from a VanillaLight getter when the rows are built, and its change callback
 * passes the new value straight to the matching VanillaLight setter. Toggles are boolean options,
 * 0 to 100 sliders go through the slider helper, and the other numeric settings use either their
 * own integer range or a fixed list of allowed values. The screen holds no setting itself, so the
 * rows show VanillaLight's values as they were at build time.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public final class ShaderOptionsScreen extends OptionsSubScreen {
    /**
     * The parent is the screen the base class returns to when this page closes.
     */
    public ShaderOptionsScreen(Screen parent) {
        // The game's options object is handed to the base class, yet none of the rows below read
        // from it or write to it; they talk to VanillaLight directly.
        super(parent, Minecraft.getInstance().options, Component.translatable("sanctuary.shaders.title"));
    }

    /**
     * Called by the base class to fill its list. Rows appear top to bottom in the order they are
     * added, so moving an addBig call moves its row, and each addBig gives the option a full-width
     * row.
     */
    protected void addOptions() {
        // The tooltip text depends on VanillaLight.externalEngine(), which is checked once here,
        // so the tooltip keeps that answer until the page is built again.
        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.vanilla_light",
                OptionInstance.cachedConstantTooltip(Component.translatable(VanillaLight.externalEngine()
                    ? "sanctuary.shaders.external" : "sanctuary.shaders.help")),
                VanillaLight.enabled(),
                VanillaLight::setEnabled
            )
        );

        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.natural_water",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.natural_water_help")),
                VanillaLight.naturalWater(),
                VanillaLight::setNaturalWater
            )
        );

        // A 0 to 100 slider whose keys come from the helper: sanctuary.shaders.water_intensity,
        // plus the same key with _help and _value.
        this.slider("water_intensity", VanillaLight.waterIntensity(), VanillaLight::setWaterIntensity);

        // Saturation is the only range that reaches 200, so it is built by hand rather than
        // through the helper. The raw OptionInstance type makes the callback receive Object, hence
        // the Integer cast.
        this.list.addBig(
            new OptionInstance(
                "sanctuary.shaders.saturation",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.saturation_help")),
                (caption, value) -> Component.translatable("sanctuary.shaders.saturation_value", value),
                new OptionInstance.IntRange(0, 200),
                VanillaLight.saturation(),
                value -> VanillaLight.setSaturation((Integer) value)
            )
        );

        // Precision only offers the five listed values from 8 to 128, each double the last, and
        // the button steps through them instead of sliding freely.
        this.list.addBig(
            new OptionInstance(
                "sanctuary.shaders.precision",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.precision_help")),
                (caption, value) -> Component.translatable("sanctuary.shaders.precision_value", value),
                new OptionInstance.Enum(List.of(8, 16, 32, 64, 128), Codec.INT),
                VanillaLight.shadowPixels(),
                value -> VanillaLight.setShadowPixels((Integer) value)
            )
        );

        // The PBR toggle and the intensity slider below it are separate rows; turning the toggle
        // off neither hides nor disables the slider.
        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.pbr",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.pbr_help")),
                VanillaLight.pbr(),
                VanillaLight::setPbr
            )
        );

        this.slider("pbr_intensity", VanillaLight.pbrIntensity(), VanillaLight::setPbrIntensity);

        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.colored_lights",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.colored_lights_help")),
                VanillaLight.coloredLights(),
                VanillaLight::setColoredLights
            )
        );

        // Warm torches gets no intensity row of its own; the slider after it sets the colored
        // light intensity.
        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.warm_torches",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.warm_torches_help")),
                VanillaLight.warmTorches(),
                VanillaLight::setWarmTorches
            )
        );

        this.slider("colored_light_intensity", VanillaLight.coloredLightIntensity(), VanillaLight::setColoredLightIntensity);

        // Colored light distance offers four steps, from 8 to 64, one step fewer than the
        // precision list.
        this.list.addBig(
            new OptionInstance(
                "sanctuary.shaders.colored_light_distance",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.colored_light_distance_help")),
                (caption, value) -> Component.translatable("sanctuary.shaders.colored_light_distance_value", value),
                new OptionInstance.Enum(List.of(8, 16, 32, 64), Codec.INT),
                VanillaLight.coloredLightDistance(),
                value -> VanillaLight.setColoredLightDistance((Integer) value)
            )
        );

        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.ssgi",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.ssgi_help")),
                VanillaLight.ssgi(),
                VanillaLight::setSsgi
            )
        );

        this.slider("ssgi_intensity", VanillaLight.ssgiIntensity(), VanillaLight::setSsgiIntensity);

        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.bloom",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.bloom_help")),
                VanillaLight.bloom(),
                VanillaLight::setBloom
            )
        );

        // Bloom is the only effect with two helper sliders, intensity and radius, both on the
        // common 0 to 100 scale.
        this.slider("bloom_intensity", VanillaLight.bloomIntensity(), VanillaLight::setBloomIntensity);
        this.slider("bloom_radius", VanillaLight.bloomRadius(), VanillaLight::setBloomRadius);

        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.sunshafts",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.sunshafts_help")),
                VanillaLight.sunshafts(),
                VanillaLight::setSunshafts
            )
        );

        this.slider("sunshaft_intensity", VanillaLight.sunshaftIntensity(), VanillaLight::setSunshaftIntensity);

        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.lens_flare",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.lens_flare_help")),
                VanillaLight.lensFlare(),
                VanillaLight::setLensFlare
            )
        );

        this.slider("lens_flare_intensity", VanillaLight.lensFlareIntensity(), VanillaLight::setLensFlareIntensity);

        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.ore_emission",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.ore_emission_help")),
                VanillaLight.oreEmission(),
                VanillaLight::setOreEmission
            )
        );

        this.slider("ore_intensity", VanillaLight.oreIntensity(), VanillaLight::setOreIntensity);

        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.edge_highlights",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.edge_highlights_help")),
                VanillaLight.edgeHighlights(),
                VanillaLight::setEdgeHighlights
            )
        );

        // Built by hand, yet it matches what slider("edge_intensity", ...) would produce: the same
        // keys and the same 0 to 100 range.
        this.list.addBig(
            new OptionInstance(
                "sanctuary.shaders.edge_intensity",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.edge_intensity_help")),
                (caption, value) -> Component.translatable("sanctuary.shaders.edge_intensity_value", value),
                new OptionInstance.IntRange(0, 100),
                VanillaLight.edgeIntensity(),
                value -> VanillaLight.setEdgeIntensity((Integer) value)
            )
        );

        // Edge distance and the shadow distance at the end share the same five choices, 16 to 256,
        // each double the last.
        this.list.addBig(
            new OptionInstance(
                "sanctuary.shaders.edge_distance",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.edge_distance_help")),
                (caption, value) -> Component.translatable("sanctuary.shaders.edge_distance_value", value),
                new OptionInstance.Enum(List.of(16, 32, 64, 128, 256), Codec.INT),
                VanillaLight.edgeDistance(),
                value -> VanillaLight.setEdgeDistance((Integer) value)
            )
        );

        this.list.addBig(
            OptionInstance.createBoolean(
                "sanctuary.shaders.pixel_shadows",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.pixel_shadows_help")),
                VanillaLight.pixelShadows(),
                VanillaLight::setPixelShadows
            )
        );

        this.list.addBig(
            new OptionInstance(
                "sanctuary.shaders.shadow_distance",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.shadow_distance_help")),
                (caption, value) -> Component.translatable("sanctuary.shaders.shadow_distance_value", value),
                new OptionInstance.Enum(List.of(16, 32, 64, 128, 256), Codec.INT),
                VanillaLight.shadowDistance(),
                value -> VanillaLight.setShadowDistance((Integer) value)
            )
        );
    }

    /**
     * Adds a 0 to 100 slider whose title, tooltip and value label keys all derive from key. For
     * example, bloom_radius gives sanctuary.shaders.bloom_radius,
     * sanctuary.shaders.bloom_radius_help and sanctuary.shaders.bloom_radius_value, with the
     * current number passed to the last one.
     */
    private void slider(String key, int value, Consumer<Integer> setter) {
        // The type argument is inferred as Integer, so unlike the hand-built rows no cast is
        // needed, and setter::accept adapts the Consumer to the option's callback.
        this.list.addBig(
            new OptionInstance<>(
                "sanctuary.shaders." + key,
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders." + key + "_help")),
                (caption, v) -> Component.translatable("sanctuary.shaders." + key + "_value", v),
                new OptionInstance.IntRange(0, 100),
                value,
                setter::accept
            )
        );
    }
}
