/*
 * Builds an options sub-screen whose two rows read their starting values from VanillaLight and
 * pass every change back to its setters, which save it to disk at once.
 */
package fr.ixrerix.sanctuary.client.shader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public final class ShaderOptionsScreen extends OptionsSubScreen {
    public ShaderOptionsScreen(final Screen parent) {
        super(parent, Minecraft.getInstance().options, Component.translatable("sanctuary.shaders.title"));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addOptions() {
        // The tooltip is chosen once, when the screen is built: if another shader engine is loaded
        // it uses the external-engine text, since VanillaLight.active() stays false in that case
        // whatever this toggle says.
        this.list.addBig(OptionInstance.createBoolean(
                "sanctuary.shaders.vanilla_light",
                OptionInstance.cachedConstantTooltip(Component.translatable(
                        VanillaLight.externalEngine() ? "sanctuary.shaders.external" : "sanctuary.shaders.help")),
                VanillaLight.enabled(),
                VanillaLight::setEnabled));
        // The 0..200 slider range matches the clamp in VanillaLight.setSaturation. The raw
        // OptionInstance constructor is why the setter needs the Integer cast and why the method
        // suppresses unchecked warnings.
        this.list.addBig(new OptionInstance(
                "sanctuary.shaders.saturation",
                OptionInstance.cachedConstantTooltip(Component.translatable("sanctuary.shaders.saturation_help")),
                (caption, value) -> Component.translatable("sanctuary.shaders.saturation_value", value),
                new OptionInstance.IntRange(0, 200),
                VanillaLight.saturation(),
                value -> VanillaLight.setSaturation((Integer) value)));
    }
}
