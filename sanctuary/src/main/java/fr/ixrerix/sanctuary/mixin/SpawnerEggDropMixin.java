/*
 * Adds a spawn egg drop after a block's player-destroy logic, only for spawner block entities in
 * levels where BirthEggs is active. It asks the spawner, through SpawnerEggAccess, for its next
 * spawn data. It reads the entity id from that data, then maps the id to an entity type and the
 * type to a spawn egg item. Each failed lookup in that chain ends quietly with no extra drop.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.eggs.BirthEggs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A non-creative break of a spawner with the right tool and without silk touch
 * also drops the spawn egg of the entity the spawner would spawn next.
 */
@Mixin(Block.class)
public abstract class SpawnerEggDropMixin {
    @Inject(
            method = "playerDestroy",
            at = @At("TAIL")
    )
    private void sanctuary$egg(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
                               BlockEntity blockEntity, ItemStack tool, CallbackInfo ci) {
        if (!(blockEntity instanceof SpawnerBlockEntity spawner) || !BirthEggs.active(level)) {
            return;
        }
        // Creative breaks and tools that would not yield drops from this block state give no egg.
        if (player.isCreative() || !tool.isCorrectToolForDrops(state)) {
            return;
        }

        var registries = level.registryAccess();
        // getOrThrow throws if the silk touch entry is missing from the level's enchantment
        // registry.
        Holder.Reference<Enchantment> silkTouch = registries.lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SILK_TOUCH);
        if (EnchantmentHelper.getItemEnchantmentLevel(silkTouch, tool) > 0) {
            return; // Silk touch gives no egg.
        }

        SpawnData preview = ((SpawnerEggAccess) spawner.getSpawner())
                .sanctuary$nextSpawn(level, level.getRandom(), pos);
        // A missing or malformed id yields null and ends the method without a drop.
        Identifier entityId = Identifier.tryParse(preview.getEntityToSpawn().getStringOr("id", ""));
        if (entityId == null) {
            return;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).orElse(null);
        // A type unknown to the registry, or one with no registered spawn egg, leaves egg null, so
        // nothing drops.
        Holder<Item> egg = type == null ? null : SpawnEggItem.byId(type).orElse(null);
        if (egg != null) {
            Block.popResource(level, pos, new ItemStack(egg));
        }
    }
}
