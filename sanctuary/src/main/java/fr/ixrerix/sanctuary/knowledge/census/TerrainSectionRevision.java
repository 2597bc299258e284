/*
 * Exposes a section change counter that the terrain census compares between counts.
 */
package fr.ixrerix.sanctuary.knowledge.census;

public interface TerrainSectionRevision {
	long sanctuary$censusRevision();
}
