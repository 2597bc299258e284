// Stand-in for Minecraft's WritableBookContent: only what Sanctuary calls.
package net.minecraft.world.item.component;

public record WritableBookContent(java.util.List<net.minecraft.server.network.Filterable<String>> pages) {
    public static final WritableBookContent EMPTY = new WritableBookContent(java.util.List.of());
}
