/*
 * Tests whether a point, or both corners of a box, lies within the square from -256 to 255 on x
 * and z after each side is pulled inward by margin.
 */
package fr.ixrerix.sanctuary.worldgen;

final class PopulationOwnership {
    private PopulationOwnership() {
    }

    static boolean contains(int x, int z, int margin) {
        return x >= -256 + margin
                && x <= 255 - margin
                && z >= -256 + margin
                && z <= 255 - margin;
    }

    static boolean contains(int minX, int minZ, int maxX, int maxZ, int margin) {
        return contains(minX, minZ, margin) && contains(maxX, maxZ, margin);
    }
}
