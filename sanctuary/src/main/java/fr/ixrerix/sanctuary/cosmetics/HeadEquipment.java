/*
 * Gives one entry point to the head cosmetic slot. Players use the HEAD slot of their accessory
 * container, mobs use a MobHeadEquipment reached by casting to Access, and other entities read as
 * empty and ignore writes, except drop.
 */
package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class HeadEquipment {
    private HeadEquipment() {
    }

    /**
     * The cast requires the mob class to implement Access; otherwise it throws ClassCastException.
     */
    public static MobHeadEquipment mob(Mob mob) {
        return ((Access) mob).sanctuary$mobHead();
    }

    public static ItemStack get(LivingEntity entity) {
        return entity instanceof Player player ? AccessoryAccess.of(player).getItem(AccessoryContainer.HEAD)
                : entity instanceof Mob mob ? mob(mob).stack : ItemStack.EMPTY;
    }

    /**
     * For mobs, the head-block session is released before the swap and the saved block data is
     * cleared, since that data belonged to the old stack. The mob is then tracked and published.
     */
    public static void set(LivingEntity entity, ItemStack stack) {
        if (entity instanceof Player player) AccessoryAccess.of(player).setItem(AccessoryContainer.HEAD, stack);
        else if (entity instanceof Mob mob) {
            HeadBlockService.release(mob);
            mob(mob).stack = stack;
            mob(mob).saved = null;
            MobHeadService.track(mob);
            MobHeadService.publish(mob);
        }
    }

    public static void replace(LivingEntity entity, ItemStack expected, ItemStack replacement) {
        if (entity instanceof Player player) AccessoryAccess.of(player).replaceHeadState(expected, replacement);
        else if (entity instanceof Mob mob) {
            // Compares by identity, so expected must be the exact stack instance stored now.
            // Unlike set, it does no release, tracking or publishing.
            if (mob(mob).stack != expected) {
                throw new IllegalStateException("Stale mob head transformation");
            }
            mob(mob).stack = replacement;
        }
    }

    /**
     * Hands over and clears the saved data, so a second call returns null. Entities that are
     * neither players nor mobs also get null.
     */
    public static CompoundTag takeData(LivingEntity entity) {
        if (entity instanceof Player player) return AccessoryAccess.of(player).takeHeadBlockData();
        if (entity instanceof Mob mob) {
            var data = mob(mob).saved;
            mob(mob).saved = null;
            return data;
        }
        return null;
    }

    public static void retainData(LivingEntity entity, CompoundTag data) {
        if (entity instanceof Player player) AccessoryAccess.of(player).retainHeadBlockData(data);
        else if (entity instanceof Mob mob) mob(mob).saved = data;
    }

    /**
     * Empty stacks are skipped. Players drop the stack as if thrown by them, and mobs spawn it
     * only on a server level.
     */
    public static void drop(LivingEntity entity, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (entity instanceof Player player) player.drop(stack, false, Prediction.SERVER_ONLY);
        else if (entity.level() instanceof ServerLevel level) entity.spawnAtLocation(level, stack);
    }

    public interface Access {
        MobHeadEquipment sanctuary$mobHead();
    }
}
