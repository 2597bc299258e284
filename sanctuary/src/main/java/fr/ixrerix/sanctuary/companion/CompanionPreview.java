/*
 * Previews the passive companion's power for players who can operate or have learned it. It picks
 * a target point suited to that companion's kind, then sends a 12-tick marker whose color and
 * label show whether the power is ready.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.progression.ProgressionService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Sends a short-lived marker showing where the passive companion's power would land and whether it is usable. */
public final class CompanionPreview {
    private CompanionPreview() {}
    public static void send(ServerPlayer p) {
        CompanionType type = CompanionService.passive(p); if (type == null) return;
        boolean studied = ProgressionService.canOperate(p);
        // Players who cannot operate fall back to the study receipt, and if reading it throws, the
        // preview is skipped silently.
        if (!studied) try { studied = CompanionStudy.learned(p.getAttached(CompanionStudy.RECEIPT)); } catch (RuntimeException invalid) { return; }
        if (!studied) return;
        String kind; double range;
        switch (type) {
            case ENDERMAN -> { kind = "landing"; range = 8.0; }
            case RABBIT -> { kind = "landing"; range = 3.0; }
            case ENDERMITE -> { kind = "landing"; range = 3.0; }
            case SQUID, HUSK -> { kind = "cloud"; range = 4.0; }
            case HAPPY_GHAST -> { kind = "support"; range = 4.0; }
            case SHEEP -> { kind = "cushion"; range = 6.0; }
            case CREAKING -> { kind = "cloud"; range = 6.0; }
            case SULFUR_CUBE -> { kind = "cloud"; range = 6.0; }
            case WITCH -> { kind = "mist"; range = 4.0; }
            case NAUTILUS -> { kind = "air"; range = 6.0; }
            default -> { return; }
        }
        Vec3 at;
        if (type == CompanionType.RABBIT) {
            CompanionBudget.State budget = CompanionBudget.state(p); if (budget == null) return;
            // Rabbit hops use the remaining budget. Looking more than 45° up previews a vertical
            // hop of min(2, 4 − vertical used); otherwise it previews a flat step along the look
            // direction of min(3, 8 − horizontal used), so 6.5 used gives 1.5 blocks.
            at = p.getXRot() < -45F ? p.position().add(0, Math.min(2.0, 4.0 - budget.vertical()), 0)
                : p.position().add(new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z).normalize().scale(Math.min(3.0, 8.0 - budget.horizontal())));
        } else if (type == CompanionType.ENDERMAN || type == CompanionType.ENDERMITE) {
            at = CompanionWorld.teleportDestination(p, (int) range);
        } else {
            BlockHitResult hit = CompanionWorld.block(p, range, type == CompanionType.NAUTILUS);
            // Without a block hit, the preview falls back to CompanionGestures.point at the same
            // range.
            at = hit == null ? CompanionGestures.point(p, range, false) : hit.getLocation();
        }
        if (at == null) return;
        var preflight = CompanionActions.prepare(p, type, -1);
        // An active cooldown outranks any preflight reason, and an empty reason means usable. A
        // blocked preview's label gets the reason appended, so kind support with reason blocked
        // gives preview_support:blocked.
        String reason = CompanionService.record(p).readyAt() > CompanionService.now() ? "cooldown" : preflight.success() ? "" : preflight.reason();
        CompanionService.marker(p, at, reason.isEmpty() ? 0x886DDCAA : 0x88EA786D, 12, "preview_" + kind + (reason.isEmpty() ? "" : ":" + reason));
    }
}
