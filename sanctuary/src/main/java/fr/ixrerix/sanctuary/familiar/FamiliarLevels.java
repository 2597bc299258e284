/*
 * Converts a familiar's stored XP to a level using the same three-part curve as vanilla player
 * experience. From that level it derives health and damage multipliers and a rarity bump.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.companion.CompanionType;

import java.util.Locale;

public final class FamiliarLevels {
    private FamiliarLevels() {
    }

    public static long xpAt(int level) {
        long n = Math.max(0, level);
        // Total XP needed to reach a level: level 16 needs 352, 17 needs 394 and 32 needs 1628.
        // For odd levels 9n−325 is even, so the halving is exact. On overflow the result is
        // Long.MAX_VALUE, which the search treats as unreachable.
        if (n <= 16)
            return n * n + 6 * n;
        if (n <= 31)
            return (5 * n * n - 81 * n + 720) / 2;
        try {
            return Math.addExact(n % 2 == 0 ? Math.multiplyExact(n / 2, 9 * n - 325)
                    : Math.multiplyExact(n, (9 * n - 325) / 2), 2220);
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    public static int level(long xp) {
        int low = 0;
        int high = Integer.MAX_VALUE;
        while (low < high) {
            // Binary search for the highest level whose threshold is at most xp. The midpoint
            // rounds up and uses long math. For example, 400 XP gives level 17, because level 18
            // needs 441.
            int mid = low + (int) ((high - (long) low + 1) / 2);
            if (xpAt(mid) <= xp)
                low = mid;
            else
                high = mid - 1;
        }
        return low;
    }

    public static long next(long xp) {
        return xpAt(level(xp) + 1) - xp;
    }

    public static long previous(long xp) {
        int current = level(xp);
        return xp - xpAt(Math.max(0, current - 1));
    }

    public static float health(long xp) {
        return 1 + level(xp) * .025f;
    }

    public static float damage(long xp) {
        return 1 + level(xp) * .0125f;
    }

    public static float health(FamiliarBond bond) {
        return bond == null ? 1 : health(bond.storedXp());
    }

    public static float current(FamiliarBond bond) {
        return bond == null ? 0 : bond.health() * health(bond);
    }

    public static float maximum(FamiliarProfile profile, FamiliarBond bond) {
        return profile == null ? 1 : profile.health() * health(bond);
    }

    public static CompanionType.Rarity rarity(String rarity, long xp) {
        CompanionType.Rarity[] values = CompanionType.Rarity.values();
        int base = CompanionType.Rarity.valueOf(rarity.toUpperCase(java.util.Locale.ROOT)).ordinal();
        // Rarity rises one tier per 10 levels, capped at the highest tier; an unknown name makes
        // valueOf throw.
        return values[Math.min(values.length - 1, base + level(xp) / 10)];
    }
}
