// Stand-in for Fabric's FabricCreativeModeTabOutput: the entries of a creative tab, kept in order.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ItemLike;

public class FabricCreativeModeTabOutput {
    private final List<Object> entries = new ArrayList<>();

    public void accept(ItemLike item) {
        entries.add(item);
    }

    public void insertAfter(ItemLike after, ItemLike... items) {
        int at = entries.indexOf(after);
        List<Object> added = List.of((Object[]) items);
        if (at < 0) entries.addAll(added);
        else entries.addAll(at + 1, added);
    }

    public List<Object> entries() {
        return List.copyOf(entries);
    }
}
