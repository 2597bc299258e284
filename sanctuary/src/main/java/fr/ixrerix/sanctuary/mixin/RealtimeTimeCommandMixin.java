/*
 * Guards the /time subcommands that change a clock: each injection runs at the head of one command
 * method and passes the source and target clock to one shared check. When RealtimeService reports
 * that clock as managed for this server, the sender gets a failure message and the command returns
 * 0 without running; otherwise vanilla proceeds.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.realtime.RealtimeService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.WorldClock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** `/time` mutations on a clock managed by the real-time service are refused. */
@Mixin(TimeCommand.class)
public abstract class RealtimeTimeCommandMixin {

    /**
     * Shared by all four injections; it acts only through the callback, so callers never need to
     * look at a result.
     */
    private static void guard(CommandSourceStack source, Holder<WorldClock> clock,
                              CallbackInfoReturnable<Integer> cir) {
        if (RealtimeService.managed(source.getServer(), clock)) {
            source.sendFailure(RealtimeService.label("managed"));
            // Setting the return value cancels the command method, so the clock is left unchanged
            // and the command reports a result of 0.
            cir.setReturnValue(0);
        }
    }

    /**
     * One injection serves both methods because they share the same parameters: source, clock and
     * one int.
     */
    @Inject(method = {"setTotalTicks", "addTime"}, at = @At("HEAD"), cancellable = true)
    private static void sanctuary$guardTicks(CommandSourceStack source, Holder<WorldClock> clock,
                                             int value, CallbackInfoReturnable<Integer> cir) {
        guard(source, clock, cir);
    }

    @Inject(method = "setTimeToTimeMarker", at = @At("HEAD"), cancellable = true)
    private static void sanctuary$guardMarker(CommandSourceStack source, Holder<WorldClock> clock,
                                              ResourceKey<ClockTimeMarker> marker,
                                              CallbackInfoReturnable<Integer> cir) {
        guard(source, clock, cir);
    }

    @Inject(method = "setPaused", at = @At("HEAD"), cancellable = true)
    private static void sanctuary$guardPause(CommandSourceStack source, Holder<WorldClock> clock,
                                             boolean paused, CallbackInfoReturnable<Integer> cir) {
        guard(source, clock, cir);
    }

    @Inject(method = "setRate", at = @At("HEAD"), cancellable = true)
    private static void sanctuary$guardRate(CommandSourceStack source, Holder<WorldClock> clock,
                                            float rate, CallbackInfoReturnable<Integer> cir) {
        guard(source, clock, cir);
    }
}
