// Stand-in for Minecraft's ListTag: a list of tags, read back as the host does (Optional getters).
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    public ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        List<Tag> out = new ArrayList<>();
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    private Optional<Tag> at(int index) {
        return index >= 0 && index < list.size() ? Optional.of(list.get(index)) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return at(index).flatMap(Tag::asCompound);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(int index) {
        return at(index).flatMap(Tag::asList);
    }

    public ListTag getListOrEmpty(int index) {
        return getList(index).orElseGet(ListTag::new);
    }

    public Optional<Integer> getInt(int index) {
        return at(index).flatMap(Tag::asInt);
    }

    public int getIntOr(int index, int fallback) {
        return getInt(index).orElse(fallback);
    }

    public Optional<String> getString(int index) {
        return at(index).flatMap(Tag::asString);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
