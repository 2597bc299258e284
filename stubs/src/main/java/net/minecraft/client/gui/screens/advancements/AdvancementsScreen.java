// Stand-in for Minecraft's AdvancementsScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementsScreen extends net.minecraft.client.gui.screens.Screen {
    private net.minecraft.client.gui.screens.advancements.AdvancementTab selectedTab;

    private int leftPos;

    private int topPos;
    /**
     * Builds no tabs in this stub, so selectedTab stays null.
     */
    public AdvancementsScreen(net.minecraft.client.multiplayer.ClientAdvancements advancements) { super(net.minecraft.network.chat.Component.translatable("gui.advancements")); }
}
