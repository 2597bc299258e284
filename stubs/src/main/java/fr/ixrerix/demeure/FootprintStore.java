// Stand-in for the Demeure mod's FootprintStore: only what Sanctuary calls.
package fr.ixrerix.demeure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FootprintStore {
    /** One atlas tile of a dimension. */
    public record Key(String dimension, int x, int z) {}
    /** Who holds influence: kind is player/monsters/villagers/animals/nature; id is a UUID for players. */
    public record Subject(String kind, String id, String label) {}
    public record Share(Subject subject, int percent) {}
    /** The tile's state and its influences, strongest first. */
    public record View(String state, List<Share> influences) {
        public View { influences = List.copyOf(influences); }
    }

    private final Map<Key, View> views = new HashMap<>();

    public synchronized View view(Key key) { return views.get(key); }

    public synchronized boolean isEmpty() { return views.isEmpty(); }
}
