// Stand-in for Minecraft's ItemLore: only what Sanctuary calls.
package net.minecraft.world.item.component;

public record ItemLore(java.util.List<net.minecraft.network.chat.Component> lines) {
}
