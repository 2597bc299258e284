/*
 * Hooks main-hand block use so that, with a bee companion, a hoe on a fully grown wheat, carrot,
 * potato or beetroot crop breaks it through the player's game mode. It then sets the crop back to
 * age 0 using one matching seed from the inventory. A seed must be present before anything is
 * broken. The hoe loses one durability point, but only if breaking did not already damage it and
 * the player is not in creative mode.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.progression.ProgressEffects;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// With a bee companion, using a hoe on a ripe crop harvests it and replants from the player's inventory.
public final class CompanionHarvest {
	private CompanionHarvest() {}
	/**
	 * SUCCESS ends the use; PASS lets other handlers and vanilla behaviour such as tilling
	 * proceed.
	 */
	public static void register() { UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
		if (player instanceof ServerPlayer p && hand == InteractionHand.MAIN_HAND && CompanionService.has(p, CompanionType.BEE))
			return harvest(p, hit.getBlockPos()) ? InteractionResult.SUCCESS : InteractionResult.PASS;
		return InteractionResult.PASS;
	}); }
	public static boolean harvest(ServerPlayer p, BlockPos pos) {
		BlockState state = p.level().getBlockState(pos);
		ItemStack tool = p.getMainHandItem();
		// Both break and build permission are required because the block is removed and then
		// placed again. Reach is measured from the eyes to the block centre.
		if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state) || !tool.is(ItemTags.HOES) ||
				ProgressEffects.get(p) == null ||
				!CompanionWorld.permitted(p, pos, "break") || !CompanionWorld.permitted(p, pos, "build") ||
				p.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > p.blockInteractionRange() * p.blockInteractionRange()) return false;
		Item seed = state.is(Blocks.WHEAT) ? Items.WHEAT_SEEDS : state.is(Blocks.CARROTS) ? Items.CARROT :
				state.is(Blocks.POTATOES) ? Items.POTATO : state.is(Blocks.BEETROOTS) ? Items.BEETROOT_SEEDS : null;
		// Crop blocks other than these four are left alone.
		if (seed == null) return false;
		// Uses the first slot from CompanionInventory.slots(p, true) that holds the seed item.
		Integer address = CompanionInventory.slots(p, true).stream().filter(i -> p.getInventory().getItem(i).is(seed)).findFirst().orElse(null);
		if (address == null) return false;
		// The snapshot and the damage value are taken before breaking, so changes made by the
		// break itself can be detected.
		ItemStack reserved = p.getInventory().getItem(address).copy();
		int wear = tool.getDamageValue();
		if (!p.gameMode.destroyBlock(pos)) return false;
		// If the seed slot changed while breaking, the crop is harvested but not replanted.
		if (!ItemStack.matches(reserved, p.getInventory().getItem(address))) return true;
		p.getInventory().getItem(address).shrink(1); p.getInventory().setChanged();
		p.level().setBlockAndUpdate(pos, crop.getStateForAge(0));
		if (!p.isCreative() && !tool.isEmpty() && tool.getDamageValue() == wear) tool.hurtAndBreak(1, p, EquipmentSlot.MAINHAND);
		return true;
	}
}
