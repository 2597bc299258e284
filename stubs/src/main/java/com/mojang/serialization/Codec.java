// Stand-in for DataFixerUpper's Codec: encodes a value into a serialized form (DynamicOps) and decodes it back.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = of("string", (ops, value) -> DataResult.success(ops.createString(value)), DynamicOps::getStringValue);
    Codec<Boolean> BOOL = of("bool", (ops, value) -> DataResult.success(ops.createBoolean(value)), DynamicOps::getBooleanValue);
    Codec<Integer> INT = number("int", Number::intValue);
    Codec<Long> LONG = number("long", Number::longValue);

    /** What the codec stands for (for printing). */
    default String describe() {
        return getClass().getSimpleName();
    }

    /** A codec that only names what it stands for: it encodes and decodes nothing. */
    static <A> Codec<A> of(String description) {
        return new Named<>(description);
    }

    record Named<A>(String describe) implements Codec<A> {
    }

    /** A working codec over any form; the functions see the form untyped. */
    static <A> Codec<A> of(String description, BiFunction<DynamicOps<Object>, A, DataResult<Object>> encoder,
                           BiFunction<DynamicOps<Object>, Object, DataResult<A>> decoder) {
        return new Working<>(description, encoder, decoder);
    }

    record Working<A>(String describe, BiFunction<DynamicOps<Object>, A, DataResult<Object>> encoder,
                      BiFunction<DynamicOps<Object>, Object, DataResult<A>> decoder) implements Codec<A> {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
            return (DataResult<T>) (DataResult<?>) encoder.apply((DynamicOps<Object>) (DynamicOps<?>) ops, input);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return decoder.apply((DynamicOps<Object>) (DynamicOps<?>) ops, input).map(value -> Pair.of(value, ops.empty()));
        }
    }

    private static <N extends Number> Codec<N> number(String description, Function<Number, N> narrow) {
        return of(description, (ops, value) -> DataResult.success(ops.createNumeric(value)), (ops, input) -> ops.getNumberValue(input).map(narrow));
    }

    private static <N extends Comparable<N>> Codec<N> range(Codec<N> codec, N min, N max) {
        return codec.validate(value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0 ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Integer> intRange(int min, int max) {
        return range(INT, min, max);
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> key, Codec<V> value) {
        return of("map<" + key.describe() + "," + value.describe() + ">", (ops, map) -> {
            List<Pair<Object, Object>> entries = new ArrayList<>();
            for (Map.Entry<K, V> entry : map.entrySet()) {
                DataResult<Object> k = key.encodeStart(ops, entry.getKey()), v = value.encodeStart(ops, entry.getValue());
                if (k.isError()) return k;
                if (v.isError()) return v;
                entries.add(Pair.of(k.getOrThrow(), v.getOrThrow()));
            }
            return DataResult.success(ops.createMap(entries.stream()));
        }, (ops, input) -> ops.getMapValues(input).flatMap(stream -> {
            Map<K, V> map = new LinkedHashMap<>();
            for (Pair<Object, Object> entry : stream.toList()) {
                DataResult<K> k = key.parse(ops, entry.getFirst());
                DataResult<V> v = value.parse(ops, entry.getSecond());
                if (k.isError()) return DataResult.error(() -> k.errorMessage().orElseThrow());
                if (v.isError()) return DataResult.error(() -> v.errorMessage().orElseThrow());
                map.put(k.getOrThrow(), v.getOrThrow());
            }
            return DataResult.success(map);
        }));
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return of("either<" + first.describe() + "," + second.describe() + ">",
                (ops, value) -> value.map(left -> first.encodeStart(ops, left), right -> second.encodeStart(ops, right)),
                (ops, input) -> {
                    DataResult<Either<F, S>> left = first.parse(ops, input).map(Either::left);
                    // If both codecs fail, only the second codec's error comes back; the library's
                    // either codec reports both errors.
                    return left.isSuccess() ? left : second.parse(ops, input).map(Either::right);
                });
    }

    default Codec<List<A>> listOf() {
        return of("list<" + describe() + ">", (ops, list) -> {
            List<Object> out = new ArrayList<>();
            for (A item : list) {
                DataResult<Object> encoded = encodeStart(ops, item);
                if (encoded.isError()) return encoded;
                out.add(encoded.getOrThrow());
            }
            return DataResult.success(ops.createList(out.stream()));
        }, (ops, input) -> ops.getStream(input).flatMap(stream -> {
            List<A> out = new ArrayList<>();
            for (Object item : stream.toList()) {
                // The first element that fails to decode fails the whole list here, with no
                // partial result from the elements before it, unlike the library's list codec.
                DataResult<A> decoded = parse(ops, item);
                if (decoded.isError()) return DataResult.error(() -> decoded.errorMessage().orElseThrow());
                out.add(decoded.getOrThrow());
            }
            return DataResult.success(List.copyOf(out));
        }));
    }

    default Codec<List<A>> listOf(int min, int max) {
        return listOf().validate(list -> list.size() >= min && list.size() <= max ? DataResult.success(list)
                : DataResult.error(() -> "List size " + list.size() + " outside of range [" + min + ":" + max + "]"));
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name + ":" + describe(), (ops, fields) -> fields.containsKey(name) ? parse(ops, fields.get(name))
                        : DataResult.error(() -> "No key " + name),
                (ops, value, fields) -> encodeStart(ops, value).map(encoded -> { fields.put(name, encoded); return fields; }));
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name + "?:" + describe(), (ops, fields) -> fields.containsKey(name) ? parse(ops, fields.get(name)).map(Optional::of)
                        : DataResult.success(Optional.empty()),
                (ops, value, fields) -> value.isEmpty() ? DataResult.success(fields)
                        : encodeStart(ops, value.get()).map(encoded -> { fields.put(name, encoded); return fields; }));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue), value -> java.util.Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(describe(), (ops, value) -> encodeStart(ops, from.apply(value)), (ops, input) -> parse(ops, input).map(to));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return of(describe(), (ops, value) -> from.apply(value).flatMap(a -> encodeStart(ops, (A) a)),
                (ops, input) -> parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /**
     * Codecs that do not override this, such as Named, give an error result on every encode and
     * decode, where the library's codecs implement both directions.
     */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return DataResult.error(() -> "The stand-in does not encode " + describe());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return DataResult.error(() -> "The stand-in does not decode " + describe());
    }
}
