package fr.ixrerix.sanctuary.mining;

/** Internal hook that lets Sanctuary's own break operation cancel vanilla mining. */
public interface MiningVanillaAccess {
    /**
     * Implemented on the player's game mode object; the manager calls it through a cast.
     */
    void sanctuary$cancelVanillaMining();
}
