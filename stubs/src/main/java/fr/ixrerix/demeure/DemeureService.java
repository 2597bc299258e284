// Stand-in for the Demeure mod's DemeureService: only what Sanctuary calls.
package fr.ixrerix.demeure;

public class DemeureService {
}
