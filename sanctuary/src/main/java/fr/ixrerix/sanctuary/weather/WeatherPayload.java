/*
 * Carries to clients whether the daily cycle is active and which weather kind is current.
 */
package fr.ixrerix.sanctuary.weather;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Complete versioned client weather state. */
public record WeatherPayload(boolean active, DailyWeather.Kind kind) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WeatherPayload> TYPE =
            new CustomPacketPayload.Type<>(SanctuaryMod.id("daily_weather_v1"));

    /**
     * The reader consumes fields in the order the writer emits them, active first and then the
     * enum. Changing one side without the other breaks decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WeatherPayload> CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeBoolean(value.active);
                buf.writeEnum(value.kind);
            },
            buf -> new WeatherPayload(buf.readBoolean(), buf.readEnum(DailyWeather.Kind.class)));

    public WeatherPayload {
        // A null kind is rejected on both the server and the decoding side.
        Objects.requireNonNull(kind);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
