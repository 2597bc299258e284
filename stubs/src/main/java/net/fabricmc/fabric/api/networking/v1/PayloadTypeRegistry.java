// Stand-in for Fabric's PayloadTypeRegistry: records the payload types and codecs per direction and phase.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION = new PayloadTypeRegistry<>("serverbound configuration");
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION = new PayloadTypeRegistry<>("clientbound configuration");

    private final String name;
    private final Map<CustomPacketPayload.Type<?>, CustomPacketPayload.TypeAndCodec<?, ?>> entries = new LinkedHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() {
        return SERVERBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return CLIENTBOUND_CONFIGURATION;
    }

    /** The four registries, for the launcher's report. */
    public static List<PayloadTypeRegistry<?>> all() {
        return List.of(SERVERBOUND_PLAY, CLIENTBOUND_PLAY, SERVERBOUND_CONFIGURATION, CLIENTBOUND_CONFIGURATION);
    }

    public synchronized <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (entries.containsKey(type)) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered for " + name);
        }
        CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
        entries.put(type, entry);
        return entry;
    }

    public synchronized boolean contains(CustomPacketPayload.Type<?> type) {
        return entries.containsKey(type);
    }

    public synchronized List<CustomPacketPayload.Type<?>> types() {
        return List.copyOf(entries.keySet());
    }

    public String name() {
        return name;
    }
}
