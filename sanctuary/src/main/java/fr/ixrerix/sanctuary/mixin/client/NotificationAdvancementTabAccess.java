/*
 * Exposes an advancement tab's widget map and its current scroll offsets, which the advancements
 * screen hook uses to find the widget under the cursor.
 */
package fr.ixrerix.sanctuary.mixin.client;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AdvancementTab.class)
public interface NotificationAdvancementTabAccess {
    @Accessor("widgets")
    Map<AdvancementHolder, AdvancementWidget> sanctuary$widgets();

    @Accessor("scrollX")
    double sanctuary$scrollX();

    @Accessor("scrollY")
    double sanctuary$scrollY();
}
