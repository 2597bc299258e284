// Stand-in for Minecraft's Weapon component: only what Sanctuary calls.
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack, float disableBlockingForSeconds) {
}
