// Stand-in for Minecraft's FormattedCharSequence: only what Sanctuary calls.
package net.minecraft.util;

public class FormattedCharSequence {
}
