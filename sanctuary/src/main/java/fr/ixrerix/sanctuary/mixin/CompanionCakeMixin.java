/*
 * Gives server players who have the panda companion a saturation bonus from cake bites. It wraps
 * CakeBlock.eat and compares saturation before and after the original call.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CakeBlock.class)
public abstract class CompanionCakeMixin {

    @WrapMethod(method = "eat")
    private static InteractionResult sanctuary$cake(LevelAccessor level, BlockPos pos, BlockState state, Player user,
                                                    Operation<InteractionResult> original) {
        float before = user.getFoodData().getSaturationLevel();
        InteractionResult result = original.call(level, pos, state, user);
        if (user instanceof ServerPlayer p && CompanionService.has(p, CompanionType.PANDA)) {
            float after = p.getFoodData().getSaturationLevel();
            // The bonus is a tenth of the saturation gained, added on top. For example, going from
            // 2.0 to 2.4 sets 2.44. A bite that gains no saturation, or a failed eat, adds zero
            // because of the max with 0.
            p.getFoodData().setSaturation(after + Math.max(0, after - before) * 0.1F);
        }
        return result;
    }
}
