/*
 * Picks an island diameter from a salted per-island seed: draws 0 to 99 give 64 (40%), 128 (30%),
 * 256 (18%), 512 (9%) or 1024 (3%).
 */
package fr.ixrerix.sanctuary.expansion;

/** Weighted, deterministic island size choice. */
public final class ExpansionRandomSize {
    private ExpansionRandomSize() {}

    public static int choose(long worldSeed, String islandId) {
        long salt = 0x0A14D1A6E7L;
        int draw = (int) Long.remainderUnsigned(ExpansionIsland.deriveSeed(worldSeed ^ salt, islandId), 100);
        return draw < 40 ? 64 : draw < 70 ? 128 : draw < 88 ? 256 : draw < 97 ? 512 : 1024;
    }
}
