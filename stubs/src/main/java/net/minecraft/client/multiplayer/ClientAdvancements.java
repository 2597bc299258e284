// Stand-in for the host's ClientAdvancements: only what Sanctuary calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    public AdvancementTree tree() { return tree; }
    public Map<AdvancementHolder, AdvancementProgress> progress() { return progress; }
    /** The advancement tree the server sent: every node, its roots and its tasks. */
    public static final class AdvancementTree {
        private final java.util.List<AdvancementNode> nodes = new java.util.ArrayList<>();
        public java.util.Collection<AdvancementNode> nodes() { return nodes; }
        public Iterable<AdvancementNode> roots() { return nodes.stream().filter(n -> n.root() == n).toList(); }
        public Iterable<AdvancementNode> tasks() { return nodes.stream().filter(n -> n.root() != n).toList(); }
    }
    /** One advancement in the tree. */
    public record AdvancementNode(AdvancementHolder holder, AdvancementNode parent) {
        public AdvancementNode root() { AdvancementNode n = this; while (n.parent != null) n = n.parent; return n; }
    }
}
