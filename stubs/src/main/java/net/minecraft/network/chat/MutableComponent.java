// Stand-in for Minecraft's MutableComponent: only what Sanctuary calls.
package net.minecraft.network.chat;

public class MutableComponent {
}
