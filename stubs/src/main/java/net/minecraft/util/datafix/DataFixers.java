// Stand-in for Minecraft's DataFixers: only what Sanctuary calls.
package net.minecraft.util.datafix;

/**
 * The data fixer returns every input unchanged, where the game's upgrades data between versions.
 */
public class DataFixers {
    private static final com.mojang.datafixers.DataFixer FIXER = new com.mojang.datafixers.DataFixer() {
        @Override
        public <T> com.mojang.serialization.Dynamic<T> update(com.mojang.datafixers.DSL.TypeReference type, com.mojang.serialization.Dynamic<T> input, int version, int newVersion) {
            return input;
        }
    };

    public static com.mojang.datafixers.DataFixer getDataFixer() {
        return FIXER;
    }
}
