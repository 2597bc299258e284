// Stand-in for Minecraft's ComponentContents: what a component holds before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents. */
    String text();
}
