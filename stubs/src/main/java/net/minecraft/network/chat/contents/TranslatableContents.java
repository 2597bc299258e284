// Stand-in for Minecraft's TranslatableContents: only what Sanctuary calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
