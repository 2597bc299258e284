/*
 * Guards GameRules.set itself, so every caller that changes the Sanctuary gameplay rule on a
 * locked server is refused the same way.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.progression.SanctuaryGameplay;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every GameRules.set caller is covered without naming screens or commands. */
@Mixin(GameRules.class)
public abstract class SanctuaryGameplayRuleMixin {
    @Inject(
            method = "set",
            at = @At("HEAD"),
            cancellable = true
    )
    private <T> void sanctuary$creationChoice(final GameRule<T> rule, final T value,
                                              final MinecraftServer server, final CallbackInfo callback) {
        // Setting the rule to the value it already holds is allowed, so only a real change
        // triggers the explanation; other rules and unlocked servers are never affected.
        if (rule != SanctuaryGameplay.ENABLED || !SanctuaryGameplay.locked(server)
                || Objects.equals(((GameRules) (Object) this).get(rule), value)) {
            return;
        }
        SanctuaryGameplay.explainLocked(server);
        callback.cancel();
    }
}
