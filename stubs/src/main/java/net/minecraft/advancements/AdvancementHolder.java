// Stand-in for Minecraft's AdvancementHolder: only what Sanctuary calls.
package net.minecraft.advancements;

public class AdvancementHolder {
}
