// Stand-in for Minecraft's SignText: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class SignText {
    public static final SignText EMPTY = new SignText();
    private final java.util.List<net.minecraft.network.chat.Component> messages, filteredMessages;
    private final net.minecraft.world.item.DyeColor color;
    private final boolean hasGlowingText;

    /**
     * Empty lists here; the game's default text has four empty lines.
     */
    public SignText() { this(java.util.List.of(), java.util.List.of(), net.minecraft.world.item.DyeColor.BLACK, false); }
    public SignText(java.util.List<? extends net.minecraft.network.chat.Component> messages, java.util.List<? extends net.minecraft.network.chat.Component> filteredMessages, net.minecraft.world.item.DyeColor color, boolean hasGlowingText) {
        this.messages = java.util.List.copyOf(messages); this.filteredMessages = java.util.List.copyOf(filteredMessages); this.color = color; this.hasGlowingText = hasGlowingText;
    }
    public java.util.List<net.minecraft.network.chat.Component> getMessages(boolean filtered) { return filtered ? filteredMessages : messages; }
    public boolean hasGlowingText() { return hasGlowingText; }
    public net.minecraft.world.item.DyeColor getColor() { return color; }
}
