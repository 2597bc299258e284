// Stand-in for Minecraft's AdvancementWidget: only what Sanctuary calls.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

public class AdvancementWidget {
    private final AdvancementHolder advancement;
    private AdvancementProgress progress;
    /**
     * Never set here, so every widget sits at 0,0; Minecraft derives them from the display
     * position.
     */
    private int x, y;
    public AdvancementWidget(AdvancementHolder advancement) { this.advancement = advancement; }
    public AdvancementHolder getAdvancement() { return advancement; }
    public void setProgress(AdvancementProgress progress) { this.progress = progress; }
    public int getX() { return x; }
    public int getY() { return y; }
    public boolean isMouseOver(int scrollX, int scrollY, int mouseX, int mouseY) { int left = scrollX + x, top = scrollY + y; return mouseX >= left && mouseX <= left + 22 && mouseY >= top && mouseY <= top + 26; }
}
