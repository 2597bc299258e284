/*
 * Applies a per-thread alpha multiplier while familiars render and maps each render type to a
 * translucent one that uses the same texture. submit multiplies a value into the current alpha
 * only while its runnable runs, and code drawn inside that runnable reads it through current().
 * opacity turns a distance into a smooth 0 to 1 fade, and tint applies an opacity to the alpha
 * byte of an ARGB colour.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.mixin.client.CompanionRenderSetupAccess;
import fr.ixrerix.sanctuary.mixin.client.CompanionRenderTypeAccess;
import fr.ixrerix.sanctuary.mixin.client.CompanionTextureBindingAccess;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class FamiliarFade {
    /**
     * Starts at 1, so nothing drawn outside submit is faded.
     */
    private static final ThreadLocal<Float> ALPHA = ThreadLocal.withInitial(() -> 1F);
    /**
     * Keys are held weakly, so cached entries do not keep render types alive.
     */
    private static final Map<RenderType, RenderType> TRANSLUCENT = new WeakHashMap<>();

    private FamiliarFade() {
    }

    /** Smoothstep fade from fully transparent at 0.6 blocks to opaque at 3.5 blocks. */
    public static float opacity(double distance) {
        // A non-finite distance, such as the infinity used when there is no camera position,
        // counts as fully opaque.
        if (!Double.isFinite(distance)) return 1F;
        // For example, distance 2.05 gives value 0.5, and smoothstep gives 0.5 × 0.5 × 2 = 0.5.
        float value = (float) Math.clamp((distance - 0.6) / 2.9, 0.0, 1.0);
        return value * value * (3 - 2 * value);
    }

    public static float current() {
        return ALPHA.get();
    }

    public static void submit(float opacity, Runnable submit) {
        float previous = ALPHA.get();
        // Multiplies rather than replaces, so nested calls compound: 0.5 inside 0.5 gives 0.25.
        ALPHA.set(previous * Math.clamp(opacity, 0F, 1F));
        try {
            submit.run();
        } finally {
            // Restored in finally, so a throwing runnable cannot leave the thread faded.
            ALPHA.set(previous);
        }
    }

    public static int tint(int argb, float opacity) {
        // Scales only the top byte and keeps RGB. For example, 0xFF112233 at 0.5 becomes
        // 0x80112233.
        return Math.round((argb >>> 24) * opacity) << 24 | argb & 0xFFFFFF;
    }

    /** Reuses the real entity texture while forcing the translucent pass needed for alpha. */
    public static RenderType translucent(RenderType original) {
        return TRANSLUCENT.computeIfAbsent(original, type -> {
            RenderSetup setup = ((CompanionRenderTypeAccess) type).sanctuary$setup();
            // Reads the Sampler0 texture through the accessor mixins. Eyes and breeze-eyes types
            // map to the emissive translucent type so they keep glowing, other textured types map
            // to plain entity translucency, and types with no texture binding are returned
            // unchanged.
            Object binding = ((CompanionRenderSetupAccess) setup).sanctuary$textures().get("Sampler0");
            if (binding instanceof CompanionTextureBindingAccess texture) {
                Identifier id = texture.sanctuary$location();
                return type != RenderTypes.eyes(id) && type != RenderTypes.breezeEyes(id)
                    ? RenderTypes.entityTranslucent(id)
                    : RenderTypes.entityTranslucentEmissive(id);
            }
            return type;
        });
    }
}
