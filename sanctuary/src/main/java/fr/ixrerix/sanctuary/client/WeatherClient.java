/*
 * Keeps the latest weather payload from the server and eases two shared factors, `gray` and `fog`,
 * toward targets that the payload implies, moving 0.005 per client tick. A change in either factor
 * invalidates the level's attribute tick cache, so the layers added by `layers` are evaluated
 * again. Those layers read the static factors at evaluation time. They pull sky, fog, cloud and
 * sunrise colours toward a dimmed grey, scale sky light and star brightness, and cap fog
 * distances, in the overworld only. Disconnecting and starting configuration both restore the
 * inactive, clear state.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.weather.DailyWeather;
import fr.ixrerix.sanctuary.weather.WeatherPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public final class WeatherClient {
    /**
     * The inactive, clear default yields zero targets, so the factors settle at 0.
     */
    private static WeatherPayload state = new WeatherPayload(false, DailyWeather.Kind.CLEAR);
    private static float gray;
    private static float fog;

    private WeatherClient() {
    }

    public static WeatherPayload state() {
        return state;
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(WeatherPayload.TYPE,
                (payload, context) -> context.client().execute(() -> state = payload));
        ClientPlayConnectionEvents.DISCONNECT.register((_, _) -> reset());
        ClientConfigurationConnectionEvents.INIT.register((_, _) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            if (minecraft.level == null) return;
            float grayTarget = state.active() ? state.kind().gray() : 0.0F;
            float fogTarget = state.active() && state.kind() == DailyWeather.Kind.FOG ? 1.0F : 0.0F;
            // At 0.005 per tick, going from 0 to 1 takes 200 ticks.
            float next = approach(gray, grayTarget);
            float nextFog = approach(fog, fogTarget);
            // The cache is invalidated only on a real change, so steady weather costs nothing per
            // tick.
            if (next != gray || nextFog != fog) {
                gray = next;
                fog = nextFog;
                minecraft.level.environmentAttributes().invalidateTickCache();
            }
        });
    }

    private static void reset() {
        state = new WeatherPayload(false, DailyWeather.Kind.CLEAR);
        gray = 0.0F;
        fog = 0.0F;
    }

    private static float approach(float value, float target) {
        // Never overshoots the target, and returns the target once it is reached. Example: 0.998
        // toward 1.0 gives 1.0.
        return value < target ? Math.min(target, value + 0.005F) : Math.max(target, value - 0.005F);
    }

    private static boolean applies(Level level) {
        return level.dimension().equals(Level.OVERWORLD);
    }

    private static Vector3fc tint(Vector3fc color, float amount) {
        if (amount == 0.0F) return color;
        // Uses Rec. 709 luma weights, scaled by 0.8, as the grey to lerp toward. Example: white at
        // amount 1 becomes 0.8 grey. At amount 0 the same instance is returned.
        float luminance = (color.x() * 0.2126F + color.y() * 0.7152F + color.z() * 0.0722F) * 0.8F;
        return new Vector3f(color).lerp(new Vector3f(luminance), amount);
    }

    private static float cap(float value, float maximum, float amount) {
        // Caps the distance at `maximum / amount`, so the cap falls toward `maximum` as fog
        // reaches 1. Example: fog 0.5 with maximum 80 caps at 160. Zero fog leaves the value
        // unchanged.
        return amount <= 0.0F ? value : Math.min(value, maximum / amount);
    }

    public static void layers(EnvironmentAttributeSystem.Builder builder, Level level) {
        // Layers are added only for client-side levels.
        if (!level.isClientSide()) return;
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_COLOR,
                (Vector3fc value, int dayTime) -> tint(value, applies(level) ? gray : 0.0F));
        builder.addTimeBasedLayer(EnvironmentAttributes.FOG_COLOR,
                (Vector3fc value, int dayTime) -> tint(value, applies(level) ? Math.max(gray * 0.5F, fog * 0.8F) : 0.0F));
        builder.addTimeBasedLayer(EnvironmentAttributes.CLOUD_COLOR, (Vector4fc value, int dayTime) -> {
            if (!applies(level) || gray == 0.0F) return value;
            Vector3fc color = tint(new Vector3f(value.x(), value.y(), value.z()), gray);
            return new Vector4f(color, value.w());
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.SUNRISE_SUNSET_COLOR, (Vector4fc value, int dayTime) -> {
            if (!applies(level) || gray == 0.0F) return value;
            Vector3fc color = tint(new Vector3f(value.x(), value.y(), value.z()), gray);
            // Sunrise alpha drops by up to half at full grey.
            return new Vector4f(color, value.w() * (1.0F - gray * 0.5F));
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_LIGHT_FACTOR,
                (Float value, int dayTime) -> applies(level) ? value * (1.0F - gray * 0.2F) : value);
        builder.addTimeBasedLayer(EnvironmentAttributes.STAR_BRIGHTNESS,
                (Float value, int dayTime) -> applies(level) ? value * (1.0F - Math.max(gray * 0.65F, fog * 0.8F)) : value);
        // Full fog caps the distances at 8, 80, 120 and 96 in turn.
        builder.addTimeBasedLayer(EnvironmentAttributes.FOG_START_DISTANCE,
                (Float value, int dayTime) -> applies(level) ? cap(value, 8.0F, fog) : value);
        builder.addTimeBasedLayer(EnvironmentAttributes.FOG_END_DISTANCE,
                (Float value, int dayTime) -> applies(level) ? cap(value, 80.0F, fog) : value);
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_FOG_END_DISTANCE,
                (Float value, int dayTime) -> applies(level) ? cap(value, 120.0F, fog) : value);
        builder.addTimeBasedLayer(EnvironmentAttributes.CLOUD_FOG_END_DISTANCE,
                (Float value, int dayTime) -> applies(level) ? cap(value, 96.0F, fog) : value);
    }
}
