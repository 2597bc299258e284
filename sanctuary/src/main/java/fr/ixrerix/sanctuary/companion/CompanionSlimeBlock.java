/*
 * Lets a player spawn a springboard under their feet: the slime block appears where they stand and
 * they are lifted one block onto it. prepare runs every check first and returns a deferred action
 * that places the block and moves the player. On the server, onPlace schedules a tick 100 game
 * ticks later, and tick then removes the block. The block is registered when the class loads, so
 * calling the empty register() is enough to make that happen.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlimeBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

public final class CompanionSlimeBlock extends SlimeBlock {
	public static final CompanionSlimeBlock BLOCK = Registry.register(BuiltInRegistries.BLOCK,
			SanctuaryMod.id("slime_springboard"),
			new CompanionSlimeBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SLIME_BLOCK).noLootTable()
					.pushReaction(PushReaction.IMMOVEABLE).setId(ResourceKey.create(Registries.BLOCK, SanctuaryMod.id("slime_springboard")))));

	private CompanionSlimeBlock(BlockBehaviour.Properties properties) {super(properties);}

	public static void register() {}

	public static CompanionActions.Prepared prepare(ServerPlayer p) {
		// Refuses while the player rides something or carries a rider.
		if (p.isPassenger() || p.isVehicle()) return CompanionActions.Prepared.no("need_ground");
		BlockPos pos = p.blockPosition();
		// Keeps the exact x and z but sets the height to the top of the player's current block
		// cell.
		Vec3 landing = new Vec3(p.getX(), pos.getY() + 1, p.getZ());
		// The player's own cell must be air, building there must be permitted, both points must be
		// loaded, and the player's hitbox shifted by the lift must not collide.
		if (!p.level().getBlockState(pos).isAir() || !CompanionWorld.permitted(p, pos, "build")
				|| !CompanionWorld.loaded(p.level(), p.position(), landing)
				|| !p.level().noCollision(p, p.getBoundingBox().move(landing.subtract(p.position())))) {
			return CompanionActions.Prepared.no("blocked");
		}
		// Nothing changes until the returned action is committed.
		return CompanionActions.Prepared.yes(() -> {
			p.level().setBlockAndUpdate(pos, BLOCK.defaultBlockState());
			p.teleportTo(landing.x, landing.y, landing.z);
			// Resets fall distance after the move so the lift does not count toward fall damage.
			p.fallDistance = 0d;
		});
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
		super.onPlace(state, level, pos, old, moved);
		// Only the server schedules removal: 100 ticks is five seconds at 20 ticks per second.
		if (!level.isClientSide()) level.scheduleTick(pos, this, 100);
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Skips removal if something else has replaced the block before the tick fires.
		if (state.is(this)) level.removeBlock(pos, false);
	}
}
