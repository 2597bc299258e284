// Stand-in for the host's LanguageManager: only what Sanctuary calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
    /**
     * Fixed here; Minecraft returns the chosen language.
     */
    public String getSelected() { return "en_us"; }
}
