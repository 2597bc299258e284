/*
 * Options screen with two rows bound to the shared PanoramaOptions instance: a toggle for
 * capturing on the screenshot key and a choice of face resolution. Each change writes the field
 * and saves the file right away, so the next capture reads the new value.
 */
package fr.ixrerix.sanctuary.client.panorama;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public final class PanoramaOptionsScreen extends OptionsSubScreen {
    public PanoramaOptionsScreen(Screen parent) {
        super(parent, Minecraft.getInstance().options, PanoramaCapture.label("title"));
    }

    @Override
    protected void addOptions() {
        PanoramaOptions configuration = PanoramaOptions.get();
        list.addBig(OptionInstance.createBoolean(
                "sanctuary.panorama.enabled",
                OptionInstance.cachedConstantTooltip(PanoramaCapture.label("help")),
                configuration.enabled,
                enabled -> {
                    configuration.enabled = enabled;
                    configuration.save();
                }
        ));
        // The four choices are the same values PanoramaOptions.get accepts, so a saved choice is
        // never reset on the next load. Each choice is shown as width × height, for example 1024 ×
        // 1024.
        list.addBig(new OptionInstance<>(
                "sanctuary.panorama.resolution",
                OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(value + " × " + value),
                new OptionInstance.Enum<>(List.of(256, 512, 1024, 2048), Codec.INT),
                configuration.resolution,
                resolution -> {
                    configuration.resolution = resolution;
                    configuration.save();
                }
        ));
    }
}
