// Stand-in for Minecraft's FilteredText: only what Sanctuary calls.
package net.minecraft.server.network;

public record FilteredText(String raw, String filtered) {
    public static FilteredText passThrough(String text) { return new FilteredText(text, text); }
    public String filteredOrEmpty() { return filtered == null ? "" : filtered; }
}
