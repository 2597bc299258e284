// Stand-in for Fabric Loader's Version: a mod version string.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    static Version parse(String text) {
        return new Version() {
            @Override
            public String getFriendlyString() {
                return text;
            }

            @Override
            public int compareTo(Version o) {
                // Compares plain strings, so "10.0" sorts before "9.0"; Fabric compares semantic
                // versions by number.
                return text.compareTo(o.getFriendlyString());
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
