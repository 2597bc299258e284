/*
 * Maps a 24-bit RGB colour to the nearest of a fixed set of named swatches and turns that name
 * into a translatable chat label. The query colour and every swatch are converted to OKLab, and
 * key does a linear nearest-neighbour search by squared Euclidean distance in that space. The
 * swatch Lab values are computed once, when the class initialises the palette, so each lookup
 * converts only the query colour. label just prefixes the chosen name with a translation key.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.network.chat.Component;

public final class InhabitantColorNames {
    /**
     * The Lab coordinates are derived from rgb when the swatch is built, so lookups never
     * recompute them.
     */
    private record Swatch(String name, int rgb, double[] lab) {
        Swatch(String name, int rgb) { this(name, rgb, oklab(rgb)); }
    }

    /**
     * Order matters on ties: key replaces its best match only on a strictly smaller distance, so
     * the earlier swatch wins.
     */
    private static final Swatch[] PALETTE = {
            new Swatch("snow", 0xf4f4ef), new Swatch("pearl", 0xc5cad0), new Swatch("slate", 0x707d92), new Swatch("ink", 0x303748),
            new Swatch("cherry", 0xc74961), new Swatch("poppy", 0xec534d), new Swatch("coral", 0xef7c70), new Swatch("grapefruit", 0xf49caf),
            new Swatch("rose", 0xe584be), new Swatch("raspberry", 0xc4538c), new Swatch("fuchsia", 0xcb58c5), new Swatch("orchid", 0xc083d8),
            new Swatch("lilac", 0xb4a0dd), new Swatch("amethyst", 0x9564c5), new Swatch("iris", 0x7963c8), new Swatch("periwinkle", 0x8c9bde),
            new Swatch("indigo", 0x576cb8), new Swatch("azure", 0x509ddb), new Swatch("sky", 0x85c3e0), new Swatch("lagoon", 0x55b6d0),
            new Swatch("turquoise", 0x56c1b7), new Swatch("jade", 0x56a88e), new Swatch("mint", 0x80d1ab), new Swatch("emerald", 0x52b86e),
            new Swatch("sage", 0xa2bf95), new Swatch("fern", 0x70a353), new Swatch("pistachio", 0xaccf75), new Swatch("lime", 0xc4d954),
            new Swatch("lemon", 0xe4d65b), new Swatch("honey", 0xd9b355), new Swatch("apricot", 0xe8b47e), new Swatch("peach", 0xeec1ac),
            new Swatch("tangerine", 0xe69356), new Swatch("copper", 0xb67c55), new Swatch("sand", 0xc5b68c), new Swatch("chestnut", 0x805d51)
    };

    private InhabitantColorNames() { }

    public static Component label(final int rgb) {
        return Component.translatable("sanctuary.color." + key(rgb));
    }

    public static String key(final int rgb) {
        // Any value with bits above the low 24 is rejected, including a negative int, so callers
        // must strip alpha from ARGB first.
        if (rgb < 0 || rgb > 0xffffff) throw new IllegalArgumentException("Expected RGB24");
        final var lab = oklab(rgb);
        var best = Double.POSITIVE_INFINITY;
        var name = "pearl";
        for (final var swatch : PALETTE) {
            var distance = 0.0;
            // The squared distance is enough because only the ordering of distances decides the
            // result, so no square root is taken.
            for (var index = 0; index < 3; index++) distance += Math.pow(lab[index] - swatch.lab()[index], 2);
            if (distance < best) {
                best = distance;
                name = swatch.name();
            }
        }
        return name;
    }

    private static double[] oklab(final int rgb) {
        // Each 8-bit channel is decoded to linear light, mixed into three cone-like responses,
        // cube-rooted, then mixed again into lightness and two opponent axes.
        final var red = linear(rgb >> 16 & 0xff);
        final var green = linear(rgb >> 8 & 0xff);
        final var blue = linear(rgb & 0xff);
        final var long_ = Math.cbrt(0.4122214708 * red + 0.5363325363 * green + 0.0514459929 * blue);
        final var mid = Math.cbrt(0.2119034982 * red + 0.6806995451 * green + 0.1073969566 * blue);
        final var short_ = Math.cbrt(0.0883024619 * red + 0.2817188376 * green + 0.6299787005 * blue);
        return new double[] {
                0.2104542553 * long_ + 0.7936177850 * mid - 0.0040720468 * short_,
                1.9779984951 * long_ - 2.4285922050 * mid + 0.4505937099 * short_,
                0.0259040371 * long_ + 0.7827717662 * mid - 0.8086757660 * short_
        };
    }

    private static double linear(final int value) {
        final var v = value / 255.0;
        // sRGB decoding: dark values use the linear segment, e.g. 10 gives 10/255 = 0.0392 and
        // 0.0392/12.92 ≈ 0.00304; 255 gives 1.0 through the power curve.
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }
}
