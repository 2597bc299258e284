// Stand-in for Fabric's AttachmentRegistry: records the attachment types the mod creates.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> REGISTERED = new LinkedHashMap<>();

    private AttachmentRegistry() {
    }

    public static synchronized <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> configure) {
        Builder<A> builder = new Builder<>();
        configure.accept(builder);
        AttachmentType<A> type = new AttachmentType<>(id, builder.codec, builder.initializer, builder.copyOnDeath, builder.syncCodec, builder.syncPredicate);
        if (REGISTERED.putIfAbsent(id, type) != null) {
            throw new IllegalArgumentException("Duplicate attachment type " + id);
        }
        return type;
    }

    public static <A> AttachmentType<A> createPersistent(Identifier id, Codec<A> codec) {
        return create(id, builder -> builder.persistent(codec));
    }

    /** Every attachment type created, in order (the launcher prints them). */
    public static synchronized Map<Identifier, AttachmentType<?>> registered() {
        return Map.copyOf(REGISTERED);
    }

    public static final class Builder<A> {
        private Codec<A> codec;
        /**
         * An attachment type made here always gets a null initializer, because this Builder has no
         * way to set one, while Fabric's Builder offers an initializer method.
         */
        private Supplier<A> initializer;
        private boolean copyOnDeath;
        private StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec;
        private AttachmentSyncPredicate syncPredicate;

        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public Builder<A> syncWith(StreamCodec<? super RegistryFriendlyByteBuf, A> codec, AttachmentSyncPredicate predicate) {
            this.syncCodec = codec;
            this.syncPredicate = predicate;
            return this;
        }
    }
}
