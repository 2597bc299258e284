/*
 * Declares reading and writing of a string reuse marker.
 */
package fr.ixrerix.sanctuary.expansion;

public interface ExpansionReuseMarker {
    String sanctuary$reuseMarker();
    void sanctuary$reuseMarker(String marker);
}
