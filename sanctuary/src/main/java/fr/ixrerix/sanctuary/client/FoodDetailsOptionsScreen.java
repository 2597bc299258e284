/*
 * Shows one boolean option per FoodDetailsOptions field. Each change writes into the shared
 * instance returned by FoodDetailsClient.options() and saves at once, so HUD and tooltip code
 * reading that instance picks up the change without a reload.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

public final class FoodDetailsOptionsScreen extends OptionsSubScreen {
    public FoodDetailsOptionsScreen(Screen parent) {
        super(parent, Minecraft.getInstance().options, FoodDetailsClient.label("title"));
    }

    @Override
    protected void addOptions() {
        // This is the same instance the HUD reads, and it is loaded from disk here if nothing has
        // requested it yet.
        var options = FoodDetailsClient.options();
        list.addBig(OptionInstance.createBoolean("sanctuary.food_details.tooltips", options.tooltips, value -> {
            options.tooltips = value;
            // Saving on every toggle means the file already matches the screen, even if the screen
            // is never closed normally.
            options.save();
        }));
        list.addBig(OptionInstance.createBoolean("sanctuary.food_details.saturation", options.saturation, value -> {
            options.saturation = value;
            options.save();
        }));
        list.addBig(OptionInstance.createBoolean("sanctuary.food_details.exhaustion", options.exhaustion, value -> {
            options.exhaustion = value;
            options.save();
        }));
        list.addBig(OptionInstance.createBoolean("sanctuary.food_details.preview", options.preview, value -> {
            options.preview = value;
            options.save();
        }));
    }
}
