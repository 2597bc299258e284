package fr.ixrerix.sanctuary.expansion;

/**
 * Generation metadata carried by native populated structure pieces.
 */
public interface NativeStructureMetadata23 {
    Data sanctuary$native23();

    void sanctuary$native23(Data data);

    /**
     * templeFoundationMinY is null unless a temple foundation height is recorded.
     */
    record Data(long islandSeed, int seaLevel, Integer templeFoundationMinY) {
        public Data(long islandSeed, int seaLevel) {
            this(islandSeed, seaLevel, null);
        }
    }
}
