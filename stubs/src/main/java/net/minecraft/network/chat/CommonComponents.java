// Stand-in for Minecraft's CommonComponents: only what Sanctuary calls.
package net.minecraft.network.chat;

public class CommonComponents {
}
