// Stand-in for Minecraft's Language: only what Sanctuary calls.
package net.minecraft.locale;

public class Language {
}
