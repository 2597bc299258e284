// Stand-in for Minecraft's DisplayInfo: only what Sanctuary calls.
package net.minecraft.advancements;

public class DisplayInfo {
    private final net.minecraft.network.chat.Component title;
    private final AdvancementType type;
    private final boolean announceToChat;

    public DisplayInfo(net.minecraft.network.chat.Component title, AdvancementType type, boolean announceToChat) {
        this.title = title;
        this.type = type;
        this.announceToChat = announceToChat;
    }

    public net.minecraft.network.chat.Component title() {
        return title;
    }

    public AdvancementType type() {
        return type;
    }

    public boolean announceToChat() {
        return announceToChat;
    }
    /**
     * Always empty here; the game returns the description the advancement was built with.
     */
    public net.minecraft.network.chat.Component description() { return net.minecraft.network.chat.Component.empty(); }
}
