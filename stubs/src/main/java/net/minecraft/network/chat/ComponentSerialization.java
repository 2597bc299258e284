// Stand-in for Minecraft's ComponentSerialization: codecs for chat components (the stream codec carries the plain text).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.of("component");
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buffer, component) -> buffer.writeUtf(component.getString(), 262144),
            buffer -> Component.literal(buffer.readUtf(262144)));

    private ComponentSerialization() {
    }
}
