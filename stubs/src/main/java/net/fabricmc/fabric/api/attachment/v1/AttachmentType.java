// Stand-in for Fabric's AttachmentType: a kind of data attached to entities, chunks or levels (its settings kept).
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record AttachmentType<A>(Identifier identifier, Codec<A> persistenceCodec, Supplier<A> initializer, boolean copyOnDeath,
                                StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec, AttachmentSyncPredicate syncPredicate) {
    public boolean isPersistent() {
        return persistenceCodec != null;
    }

    public boolean isSynced() {
        return syncCodec != null;
    }
}
