// Stand-in for Minecraft's ClickEvent: only what Sanctuary calls.
package net.minecraft.network.chat;

public class ClickEvent {
}
