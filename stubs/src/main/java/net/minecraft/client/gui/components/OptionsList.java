// Stand-in for the host's OptionsList: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Minecraft;
import java.util.List;
import java.util.ArrayList;

public class OptionsList {
    /** The options added, in order. */
    public final List<OptionInstance<?>> options = new ArrayList<>();
    /**
     * The arguments are ignored here, so this list is not a widget.
     */
    public OptionsList(Minecraft minecraft, int width, net.minecraft.client.gui.screens.Screen screen) { }
    public void addBig(OptionInstance<?> option) { options.add(option); }
}
