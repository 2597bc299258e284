package fr.ixrerix.sanctuary.client;

/**
 * Geometry a container screen exposes for Sanctuary's panels.
 */
public interface SanctuaryContainerScreenGeometry {

    boolean sanctuary$hasIntegratedInventory();

    int sanctuary$panelLeft();

    int sanctuary$panelTop();
}
