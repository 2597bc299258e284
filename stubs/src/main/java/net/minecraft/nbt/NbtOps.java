// Stand-in for Minecraft's NbtOps: the NBT form for codecs, built from and read into the stand-in's tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        // An empty compound in this stub, whereas Minecraft's NbtOps gives the end tag as its
        // empty value.
        return new CompoundTag();
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createNumeric(Number value) {
        return switch (value) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> new ValueTag(Tag.TAG_SHORT, s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> new ValueTag(Tag.TAG_FLOAT, f);
            default -> new ValueTag(Tag.TAG_DOUBLE, value.doubleValue());
        };
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        return new ListTag(new ArrayList<>(values.toList()));
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(entry -> tag.put(entry.getFirst().asString().orElseThrow(), entry.getSecond()));
        return tag;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n && !(input instanceof ValueTag v && !(v.value() instanceof Number))
                ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        return input instanceof CompoundTag c
                ? DataResult.success(c.entrySet().stream().map(e -> Pair.of(createString(e.getKey()), e.getValue())))
                : DataResult.error(() -> "Not a map: " + input);
    }

    /** Writes a tag in another form (arrays become lists). */
    @SuppressWarnings("unchecked")
    public static <T> T convertTo(DynamicOps<T> ops, Tag tag) {
        if (ops.empty() instanceof Tag) return (T) tag.copy();
        return switch (tag) {
            case CompoundTag c -> ops.createMap(c.entrySet().stream().map(e -> Pair.of(ops.createString(e.getKey()), convertTo(ops, e.getValue()))));
            case ListTag l -> ops.createList(l.stream().map(t -> convertTo(ops, t)));
            case StringTag s -> ops.createString(s.value());
            case ValueTag v when v.value() instanceof byte[] a -> ops.createList(IntStream.range(0, a.length).mapToObj(i -> ops.createByte(a[i])));
            case ValueTag v when v.value() instanceof int[] a -> ops.createList(Arrays.stream(a).mapToObj(ops::createInt));
            case ValueTag v when v.value() instanceof long[] a -> ops.createList(Arrays.stream(a).mapToObj(ops::createLong));
            case NumericTag n -> ops.createNumeric(n.box());
            default -> ops.empty();
        };
    }

    /** Reads a value of another form into a tag (whole JSON numbers become int or long tags). */
    public static <T> DataResult<Tag> convertFrom(DynamicOps<T> ops, T input) {
        if (input instanceof Tag tag) return DataResult.success(tag.copy());
        var map = ops.getMapValues(input);
        if (map.isSuccess()) {
            CompoundTag tag = new CompoundTag();
            for (Pair<T, T> e : map.getOrThrow().toList()) {
                DataResult<Tag> value = convertFrom(ops, e.getSecond());
                if (value.isError()) return value;
                tag.put(ops.getStringValue(e.getFirst()).getOrThrow(), value.getOrThrow());
            }
            return DataResult.success(tag);
        }
        var list = ops.getStream(input);
        if (list.isSuccess()) {
            List<Tag> tags = new ArrayList<>();
            for (T item : list.getOrThrow().toList()) {
                DataResult<Tag> value = convertFrom(ops, item);
                if (value.isError()) return value;
                tags.add(value.getOrThrow());
            }
            return DataResult.success(new ListTag(tags));
        }
        var text = ops.getStringValue(input);
        if (text.isSuccess()) return DataResult.success(StringTag.valueOf(text.getOrThrow()));
        var number = ops.getNumberValue(input);
        if (number.isSuccess()) {
            Number n = number.getOrThrow();
            if (n instanceof Byte || n instanceof Short || n instanceof Integer || n instanceof Long || n instanceof Float || n instanceof Double) return DataResult.success(INSTANCE.createNumeric(n));
            double d = n.doubleValue();
            if (d != Math.rint(d) || Double.isInfinite(d)) return DataResult.success(INSTANCE.createDouble(d));
            long l = n.longValue();
            return DataResult.success(l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l));
        }
        return ops.getBooleanValue(input).map(ByteTag::valueOf);
    }
}
