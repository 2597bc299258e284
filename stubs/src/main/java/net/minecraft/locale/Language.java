// Stand-in for Minecraft's Language: only what Sanctuary calls.
package net.minecraft.locale;

public abstract class Language {
    /**
     * Knows no key, so every lookup gives the fallback, unlike Minecraft's loaded language.
     */
    private static Language instance = new Language() { @Override public String getOrDefault(String key, String fallback) { return fallback; } @Override public boolean has(String key) { return false; } };
    public static Language getInstance() { return instance; }
    public abstract String getOrDefault(String key, String fallback);
    public abstract boolean has(String key);
}
