// Stand-in for DataFixerUpper's MapCodec: reads and writes some named fields of a map (the fields of a record codec).
package com.mojang.serialization;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reads and writes some named fields through reader and writer functions over a String-keyed Java
 * map, where the library's MapCodec works on MapLike and RecordBuilder; a codec made by
 * of(description) fails on every encode and decode, and codec() turns the fields into one map
 * value of the ops.
 */
public class MapCodec<A> {
    private final String description;
    private final BiFunction<DynamicOps<Object>, Map<String, Object>, DataResult<A>> reader;
    private final Function3<DynamicOps<Object>, A, Map<String, Object>, DataResult<Map<String, Object>>> writer;

    protected MapCodec(String description) {
        this(description, (ops, fields) -> DataResult.error(() -> "The stand-in does not decode " + description),
                (ops, value, fields) -> DataResult.error(() -> "The stand-in does not encode " + description));
    }

    private MapCodec(String description, BiFunction<DynamicOps<Object>, Map<String, Object>, DataResult<A>> reader,
                     Function3<DynamicOps<Object>, A, Map<String, Object>, DataResult<Map<String, Object>>> writer) {
        this.description = description;
        this.reader = reader;
        this.writer = writer;
    }

    public String describe() {
        return description;
    }

    /** A map codec that only names what it stands for: it encodes and decodes nothing. */
    public static <A> MapCodec<A> of(String description) {
        return new MapCodec<>(description);
    }

    /** A working map codec: the reader takes its fields from the map, the writer puts them in. */
    public static <A> MapCodec<A> field(String description, BiFunction<DynamicOps<Object>, Map<String, Object>, DataResult<A>> reader,
                                        Function3<DynamicOps<Object>, A, Map<String, Object>, DataResult<Map<String, Object>>> writer) {
        return new MapCodec<>(description, reader, writer);
    }

    public DataResult<A> read(DynamicOps<Object> ops, Map<String, Object> fields) {
        return reader.apply(ops, fields);
    }

    public DataResult<Map<String, Object>> write(DynamicOps<Object> ops, A value, Map<String, Object> fields) {
        return writer.apply(ops, value, fields);
    }

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return field("unit", (ops, fields) -> DataResult.success(value.get()), (ops, v, fields) -> DataResult.success(fields));
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        return Codec.of("{" + describe() + "}",
                (ops, value) -> write(ops, value, new LinkedHashMap<>()).map(fields -> ops.createMap(
                        fields.entrySet().stream().map(e -> Pair.of(ops.createString(e.getKey()), e.getValue())))),
                (ops, input) -> ops.getMapValues(input).flatMap(entries -> {
                    Map<String, Object> fields = new LinkedHashMap<>();
                    for (Pair<Object, Object> entry : entries.toList()) {
                        DataResult<String> key = ops.getStringValue(entry.getFirst());
                        if (key.isError()) return DataResult.error(() -> key.errorMessage().orElseThrow());
                        fields.put(key.getOrThrow(), entry.getSecond());
                    }
                    return read(ops, fields);
                }));
    }

    public MapCodec<A> fieldOf(String name) {
        return codec().fieldOf(name);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return field(describe(), (ops, fields) -> read(ops, fields).map(to), (ops, value, fields) -> write(ops, from.apply(value), fields));
    }

    @Override
    public String toString() {
        return "MapCodec[" + describe() + "]";
    }
}
