// Stand-in for Minecraft's SharedConstants: only what Sanctuary calls.
package net.minecraft;

public class SharedConstants {
}
