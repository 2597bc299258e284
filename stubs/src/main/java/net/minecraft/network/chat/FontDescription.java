// Stand-in for Minecraft's FontDescription: names a font (kept, never rendered).
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
    }
}
