// Stand-in for Minecraft's KeyMapping: only what Sanctuary calls.
package net.minecraft.client;

import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    /** Key mapping category: an identifier, recorded when registered. */
    public record Category(Identifier id) {
        public static final java.util.List<Category> REGISTERED = new java.util.ArrayList<>();
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
        public static final Category MULTIPLAYER = new Category(Identifier.withDefaultNamespace("multiplayer"));
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
        public static Category register(Identifier id) { Category category = new Category(id); REGISTERED.add(category); return category; }
    }
    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    protected InputConstants.Key key;
    private boolean down;
    private int clickCount;
    public KeyMapping(String name, InputConstants.Type type, int code, Category category) { this.name = name; this.defaultKey = type.getOrCreate(code); this.key = defaultKey; this.category = category; }
    public String getName() { return name; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isDefault() { return key.equals(getDefaultKey()); }
    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }
    /** Counts one press, as the host does when the bound key goes down. */
    public void click() { clickCount++; }
    public boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
    public String saveString() { return key.getName(); }
    public boolean matches(net.minecraft.client.input.KeyEvent event) { return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key(); }
    public boolean matchesMouse(net.minecraft.client.input.MouseButtonEvent event) { return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button(); }
    /**
     * Does nothing here; the game rebuilds its lookup from bound keys to mappings after a rebind,
     * so a changed key still matches through these methods.
     */
    public static void resetMapping() { }
    public boolean same(KeyMapping other) { return key.equals(other.key); }
    public boolean matches(InputConstants.Key other) { return key.equals(other); }
    @Override public String toString() { return name + " [" + key + ", " + (category == null ? "-" : category.id()) + "]"; }
}
