// Stand-in for Minecraft's CompoundTag: named tags kept in a map, read back as the host does (Optional getters).
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    /** A compound in any form (kept as is in NBT; other forms lose the number kinds). */
    public static final Codec<CompoundTag> CODEC = Codec.of("compound_tag", (ops, tag) -> com.mojang.serialization.DataResult.success(NbtOps.convertTo(ops, tag)),
            (ops, input) -> NbtOps.convertFrom(ops, input).flatMap(tag -> tag instanceof CompoundTag c ? com.mojang.serialization.DataResult.success(c) : com.mojang.serialization.DataResult.error(() -> "Not a compound: " + tag)));

    /**
     * A LinkedHashMap keeps keys in insertion order for keySet, entrySet and toString, whereas
     * Minecraft's compound uses a HashMap, so code that runs on both must not rely on this order.
     */
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    private CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> out = new LinkedHashMap<>();
        tags.forEach((k, v) -> out.put(k, v.copy()));
        return new CompoundTag(out);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return tags.entrySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public Tag remove(String key) {
        return tags.remove(key);
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new ValueTag(TAG_INT_ARRAY, value));
    }

    public void putLongArray(String key, long[] value) {
        tags.put(key, new ValueTag(TAG_LONG_ARRAY, value));
    }

    private Optional<Tag> at(String key) {
        return Optional.ofNullable(tags.get(key));
    }

    public Optional<Byte> getByte(String key) {
        return at(key).flatMap(Tag::asByte);
    }

    public Optional<Boolean> getBoolean(String key) {
        return at(key).flatMap(Tag::asBoolean);
    }

    public Optional<Integer> getInt(String key) {
        return at(key).flatMap(Tag::asInt);
    }

    public Optional<Long> getLong(String key) {
        return at(key).flatMap(Tag::asLong);
    }

    public Optional<String> getString(String key) {
        return at(key).flatMap(Tag::asString);
    }

    public Optional<byte[]> getByteArray(String key) {
        return at(key).filter(t -> t instanceof ValueTag v && v.value() instanceof byte[]).map(t -> (byte[]) ((ValueTag) t).value());
    }

    public Optional<int[]> getIntArray(String key) {
        return at(key).filter(t -> t instanceof ValueTag v && v.value() instanceof int[]).map(t -> (int[]) ((ValueTag) t).value());
    }

    public Optional<long[]> getLongArray(String key) {
        return at(key).filter(t -> t instanceof ValueTag v && v.value() instanceof long[]).map(t -> (long[]) ((ValueTag) t).value());
    }

    public Optional<CompoundTag> getCompound(String key) {
        return at(key).flatMap(Tag::asCompound);
    }

    public Optional<ListTag> getList(String key) {
        return at(key).flatMap(Tag::asList);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':').append(v));
        return out.append('}').toString();
    }

    public <T> java.util.Optional<T> read(String key, com.mojang.serialization.Codec<T> codec) {
        return at(key).flatMap(tag -> codec.parse(NbtOps.INSTANCE, tag).result());
    }

    /** Stores the value as the codec writes it in NBT (nothing when the codec cannot write it). */
    public <T> void store(String key, Codec<T> codec, T value) {
        // Minecraft's store throws when encoding fails; this one leaves the key as it was.
        codec.encodeStart(NbtOps.INSTANCE, value).ifSuccess(tag -> put(key, tag));
    }
}
