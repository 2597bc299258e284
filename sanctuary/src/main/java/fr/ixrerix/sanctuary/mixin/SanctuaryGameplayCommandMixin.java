/*
 * Intercepts the gamerule command's setter before it applies a value. For the Sanctuary gameplay
 * rule on a server SanctuaryGameplay reports as locked, it throws a command syntax exception with
 * a translated message, which the command system reports to the sender. Other rules, or an
 * unlocked server, pass through.
 */
package fr.ixrerix.sanctuary.mixin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import fr.ixrerix.sanctuary.progression.SanctuaryGameplay;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.GameRuleCommand;
import net.minecraft.world.level.gamerules.GameRule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Setting the locked Sanctuary gameplay rule by command fails with an explanation. */
@Mixin(GameRuleCommand.class)
public abstract class SanctuaryGameplayCommandMixin {
    /**
     * Not cancellable: the refusal works by throwing out of the command before the rule is
     * touched, so no return value is ever set.
     */
    @Inject(method = "setRule", at = @At("HEAD"))
    private static <T> void sanctuary$creationOnly(final CommandContext<CommandSourceStack> context,
                                                   final GameRule<T> rule,
                                                   final CallbackInfoReturnable<Integer> callback)
            throws CommandSyntaxException {
        if (rule == SanctuaryGameplay.ENABLED
                && SanctuaryGameplay.locked(context.getSource().getServer())) {
            throw new SimpleCommandExceptionType(Component.translatable(
                    "sanctuary.gameplay.creation_only")).create();
        }
    }
}
