// Stand-in for Minecraft's ComponentSerialization: only what Sanctuary calls.
package net.minecraft.network.chat;

public class ComponentSerialization {
}
