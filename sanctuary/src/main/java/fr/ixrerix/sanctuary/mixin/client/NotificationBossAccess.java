/*
 * Exposes the boss health overlay's map of active boss bars, keyed by UUID, so other code can read
 * which bars are shown.
 */
package fr.ixrerix.sanctuary.mixin.client;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BossHealthOverlay.class)
public interface NotificationBossAccess {
    @Accessor("events")
    Map<UUID, LerpingBossEvent> sanctuary$bosses();
}
