// Stand-in for the Demeure mod's FootprintStore: only what Sanctuary calls.
package fr.ixrerix.demeure;

public class FootprintStore {
}
