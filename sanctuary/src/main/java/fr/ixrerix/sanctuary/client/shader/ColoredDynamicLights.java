/*
 * Keeps a per-id copy of the dynamic light sources that is smoothed across frames, and returns the
 * ones nearest the camera, at most LIMIT of them. Each call to update reads the current snapshot.
 * It eases each tracked light's position and color toward the source and fades its visibility in
 * or out. A light is dropped once it has gone unseen and fully faded. position reads the smoothed
 * position of an entity's light, and clear resets all state, including the frame timer.
 */
package fr.ixrerix.sanctuary.client.shader;

import fr.ixrerix.sanctuary.client.DynamicLightClient;
import fr.ixrerix.sanctuary.lighting.DynamicLightField;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

final class ColoredDynamicLights {
    static final int LIMIT = 128;
    private final Map<DynamicLightField.Id, Light> lights = new HashMap<>();
    private long last;

    List<Light> update(Vec3 camera) {
        long now = System.nanoTime();
        // The first call after construction or clear gets dt 0, so nothing moves that frame. dt is
        // capped at 0.1 s so a long stall does not snap every light to its target.
        double dt = last == 0L ? 0.0 : Math.min(0.1, (now - last) / 1e9);
        last = now;
        // Frame-rate independent easing: at 60 fps, dt is about 0.0167 and ease is about 1 -
        // e^-0.233, roughly 0.21 of the remaining gap per frame.
        double ease = 1.0 - Math.exp(-dt * 14.0);
        // Visibility ramps linearly over 0.3 s, so at 60 fps it moves by about 0.056 per frame.
        double fade = dt / 0.3;
        // Every light starts the frame unseen, so any light missing from this snapshot begins
        // fading out below.
        lights.values().forEach(light -> light.seen = false);
        var minecraft = Minecraft.getInstance();
        for (var source : DynamicLightClient.snapshot(minecraft.level).sources()) {
            var light = lights.computeIfAbsent(source.id(), id -> new Light(source));
            light.seen = true;
            light.level = source.light();
            // The local player's own entity light in first person is pinned to the camera with
            // step 1.0, so it never lags behind the view.
            boolean own = !source.id().drop()
                    && minecraft.player != null
                    && source.id().value() == minecraft.player.getId()
                    && minecraft.getCameraEntity() == minecraft.player
                    && minecraft.options.getCameraType().isFirstPerson();
            double x = own ? camera.x : source.x();
            double y = own ? camera.y : source.y();
            double z = own ? camera.z : source.z();
            double step = own ? 1.0 : ease;
            light.x += (x - light.x) * step;
            light.y += (y - light.y) * step;
            light.z += (z - light.z) * step;
            // Color always eases, even when the position is pinned.
            light.r += ((source.color() >> 16 & 255) / 255.0 - light.r) * ease;
            light.g += ((source.color() >> 8 & 255) / 255.0 - light.g) * ease;
            light.b += ((source.color() & 255) / 255.0 - light.b) * ease;
        }
        Iterator<Light> iterator = lights.values().iterator();
        while (iterator.hasNext()) {
            var light = iterator.next();
            light.visibility = Math.clamp(light.visibility + (light.seen ? fade : -fade), 0.0, 1.0);
            // Removal needs both conditions, so a light that reappears while fading keeps its
            // smoothed state.
            if (!light.seen && light.visibility <= 0.0) iterator.remove();
        }
        // A light is kept only while its squared distance is below (coloredLightDistance +
        // level)^2; for example, 20 + 15 gives a radius of 35. Kept lights are sorted nearest
        // first and cut to LIMIT.
        return lights.values().stream()
                .filter(light -> camera.distanceToSqr(light.x, light.y, light.z)
                        < Math.pow(VanillaLight.coloredLightDistance() + light.level, 2.0))
                .sorted(Comparator.comparingDouble(light -> camera.distanceToSqr(light.x, light.y, light.z)))
                .limit(LIMIT)
                .toList();
    }

    /**
     * Looks up only non-drop ids and returns null when that entity has no tracked light.
     */
    Vec3 position(long entityId) {
        var light = lights.get(new DynamicLightField.Id(false, entityId));
        return light == null ? null : new Vec3(light.x, light.y, light.z);
    }

    void clear() {
        lights.clear();
        last = 0L;
    }

    /**
     * Mutable smoothed state for one source; r, g and b are in 0 to 1 and visibility is clamped to
     * 0 to 1.
     */
    static final class Light {
        double x, y, z, r, g, b, visibility;
        int level;
        boolean seen;

        Light(DynamicLightField.Source source) {
            x = source.x();
            y = source.y();
            z = source.z();
            level = source.light();
            r = (source.color() >> 16 & 255) / 255.0;
            g = (source.color() >> 8 & 255) / 255.0;
            b = (source.color() & 255) / 255.0;
        }
    }
}
