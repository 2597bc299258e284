/*
 * Exposes the dynamic light snapshot that an implementing object holds.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.lighting.DynamicLightField;

public interface DynamicLightRegion {
	DynamicLightField.Snapshot sanctuary$lightSnapshot();
}
