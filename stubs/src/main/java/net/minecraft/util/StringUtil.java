// Stand-in for Minecraft's StringUtil: text helpers (filterText drops control and section characters, as chat does).
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isAllowedChatCharacter(int c) {
        return c != 167 && c >= 32 && c != 127;
    }

    public static String filterText(String text) {
        return filterText(text, false);
    }

    public static String filterText(String text, boolean multiline) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c) || multiline && c == '\n') out.append(c);
        }
        return out.toString();
    }
}
