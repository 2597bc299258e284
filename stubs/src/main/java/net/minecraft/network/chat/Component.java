// Stand-in for Minecraft's Component: only what Sanctuary calls.
package net.minecraft.network.chat;

public class Component {
}
