// Stand-in for Fabric's AttachmentSyncPredicate: which players receive a synced attachment.
package net.fabricmc.fabric.api.attachment.v1;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface AttachmentSyncPredicate {
    boolean test(Object target, ServerPlayer player);

    static AttachmentSyncPredicate all() {
        return (target, player) -> true;
    }
}
